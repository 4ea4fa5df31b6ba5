package protocol

import app.trust.ManualTransferCrypto
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.pritabex.app.data.model.MeQuotaResponse

/** Small rules of the manual E2E relay protocol: ids, status codes and the relay's error bodies. */
object ManualTransferProtocol {
    private const val MAX_JSON_DEPTH = 16

    /** True when [expected] is a well-formed user id and [actual] names the same user. */
    fun matchesUserId(expected: String, actual: String?): Boolean =
        runCatching { ManualTransferCrypto.validateUserId(expected) }.isSuccess && expected == actual

    /** The error code for a refused relay call. */
    fun errorCodeFor(status: Int): String = when {
        status >= 500 || status == 408 || status == 429 -> "manual_e2e_control_unavailable"
        status == 401 -> "manual_e2e_session_rejected"
        status == 403 -> "manual_e2e_authorization_required"
        else -> "manual_e2e_control_refused"
    }

    fun isRekeyRequiredBody(body: String): Boolean = errorCodeOf(body) == "rekey_required"

    fun isKeySetMissingBody(body: String): Boolean = errorCodeOf(body) == "not_found"

    fun isDeviceApprovalRequired(status: Int, body: String?): Boolean =
        status == 409 && body != null && errorCodeOf(body) == "device_approval_required"

    /** The account's participant id: the relay's, which a key set that names one must agree with. */
    fun participantIdFor(userId: String, quota: MeQuotaResponse, keySetParticipantId: String?): String {
        val participantId = quota.participantId ?: keySetParticipantId ?: userId
        ManualTransferCrypto.ensure(
            "manual_e2e_account_identity_invalid",
            keySetParticipantId == null || keySetParticipantId == participantId,
        )
        return participantId
    }

    /** Reads one JSON value, failing when it nests deeper than [MAX_JSON_DEPTH]. */
    fun checkJsonDepth(reader: JsonReader, depth: Int) {
        ManualTransferCrypto.ensure("manual_e2e_lifetime_profile_invalid", depth <= MAX_JSON_DEPTH)
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                while (reader.hasNext()) {
                    reader.nextName()
                    checkJsonDepth(reader, depth + 1)
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                while (reader.hasNext()) checkJsonDepth(reader, depth + 1)
                reader.endArray()
            }
            else -> reader.skipValue()
        }
    }

    // The code of an error body: its "error", "code" or "reasonCode" field, or its "state".
    private fun errorCodeOf(body: String): String? = runCatching {
        val json = JsonParser.parseString(body).asJsonObject
        listOf("error", "code", "reasonCode", "state").firstNotNullOfOrNull { key ->
            json.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        }
    }.getOrNull()
}
