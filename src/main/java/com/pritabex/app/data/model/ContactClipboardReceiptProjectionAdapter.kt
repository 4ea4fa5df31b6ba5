/*
 * Converts ContactClipboardReceiptProjection to and from a flat JSON object with Gson, and parses
 * it back strictly. Reading walks the object key by key and throws JsonSyntaxException on a
 * repeated key, a wrong token type, or an out-of-range or non-canonical number. Unknown keys are
 * skipped, and any of the three required fields still missing after the object closes also throws.
 * appliedFormat is optional both ways: write omits it when null, and read leaves it null when
 * absent.
 */
package com.pritabex.app.data.model

import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ContactClipboardReceiptProjectionAdapter : TypeAdapter<ContactClipboardReceiptProjection?>() {
    override fun write(output: JsonWriter, value: ContactClipboardReceiptProjection?) {
        // A null projection becomes a JSON null, which read turns back into null.
        if (value == null) {
            output.nullValue()
            return
        }
        output.beginObject()
        output.name("applyAttemptId").value(value.applyAttemptId)
        output.name("appliedAtUnixMs").value(value.appliedAtUnixMs)
        output.name("signature").value(value.signature)
        // The key is written only when present, matching read, where an absent appliedFormat stays
        // null.
        value.appliedFormat?.let { output.name("appliedFormat").value(it.toInt()) }
        output.endObject()
    }

    override fun read(input: JsonReader): ContactClipboardReceiptProjection? {
        // The literal null must be consumed so that the reader moves past it before returning.
        if (input.peek() == JsonToken.NULL) {
            input.nextNull()
            return null
        }

        var applyAttemptId: String? = null
        var appliedAtUnixMs: Long? = null
        var signature: String? = null
        var appliedFormat: Int? = null
        // These seen-flags reject any key that appears twice, so a later value can never silently
        // replace an earlier one.
        var hasApplyAttemptId = false
        var hasAppliedAtUnixMs = false
        var hasSignatureValue = false
        var hasAppliedFormat = false

        input.beginObject()
        while (input.hasNext()) {
            when (input.nextName()) {
                "applyAttemptId" -> {
                    if (hasApplyAttemptId) throw JsonSyntaxException("duplicate applyAttemptId")
                    hasApplyAttemptId = true
                    if (input.peek() != JsonToken.STRING) throw JsonSyntaxException("invalid applyAttemptId")
                    applyAttemptId = input.nextString()
                }
                "appliedAtUnixMs" -> {
                    if (hasAppliedAtUnixMs) throw JsonSyntaxException("duplicate appliedAtUnixMs")
                    hasAppliedAtUnixMs = true
                    if (input.peek() != JsonToken.NUMBER) throw JsonSyntaxException("invalid appliedAtUnixMs")
                    // Numbers are read as text so that only their canonical form is accepted.
                    val source = input.nextString()
                    // Negative values are refused here; for example "-5" parses, takeIf yields
                    // null, and the next line throws.
                    appliedAtUnixMs = source.toLongOrNull()?.takeIf { it >= 0L }
                    if (appliedAtUnixMs == null) throw JsonSyntaxException("invalid appliedAtUnixMs")
                    // Comparing against toString rejects text such as "007" or "-0", which parses
                    // to a valid Long but differs from its canonical form, while "1.5" or "1e3"
                    // already fail toLongOrNull.
                    if (appliedAtUnixMs.toString() != source) throw JsonSyntaxException("non-canonical appliedAtUnixMs")
                }
                "signature" -> {
                    if (hasSignatureValue) throw JsonSyntaxException("duplicate signature")
                    hasSignatureValue = true
                    if (input.peek() != JsonToken.STRING) throw JsonSyntaxException("invalid signature")
                    signature = input.nextString()
                }
                "appliedFormat" -> {
                    if (hasAppliedFormat) throw JsonSyntaxException("duplicate appliedFormat")
                    hasAppliedFormat = true
                    if (input.peek() != JsonToken.NUMBER) throw JsonSyntaxException("invalid appliedFormat")
                    val source = input.nextString()
                    // Only 1, 2 or 3 pass, because the upper bound of 1..<4 is exclusive, so 4
                    // yields null and throws.
                    appliedFormat = source.toIntOrNull()?.takeIf { it in 1..<4 }
                    if (appliedFormat == null) throw JsonSyntaxException("invalid appliedFormat")
                    if (appliedFormat.toString() != source) throw JsonSyntaxException("non-canonical appliedFormat")
                }
                else -> input.skipValue()
            }
        }
        // Required fields are checked only after the object closes, so a missing field is reported
        // even when it would have come last.
        input.endObject()

        // The elvis throws run in argument order, so only the first missing required field is
        // named.
        return ContactClipboardReceiptProjection(
            applyAttemptId = applyAttemptId ?: throw JsonSyntaxException("missing applyAttemptId"),
            appliedAtUnixMs = appliedAtUnixMs ?: throw JsonSyntaxException("missing appliedAtUnixMs"),
            signature = signature ?: throw JsonSyntaxException("missing signature"),
            appliedFormat = appliedFormat,
        )
    }
}
