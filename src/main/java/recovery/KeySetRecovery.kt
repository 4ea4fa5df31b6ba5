/*
 * Recovery runs as a chain of checks, and any failed check stops it with false. First, no prepared
 * grant may be pending. Next, the local key set must be ready and belong to this relay. Then the
 * server must still answer rekey_required. Only after that does it PUT the local public set with
 * the server's directory revision and grant epoch. It reports a reason for each refusal except a
 * failed or non-current PUT. The loaded private keys are zeroed on every exit after the load.
 */
package recovery

import app.auth.Account
import app.trust.ContactKeyCustodyLoadResult
import app.trust.CustodyState
import app.trust.DeviceGrantStore
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.MeQuotaResponse
import mapping.toPublicKeySet
import protocol.ManualTransferProtocol
import java.security.MessageDigest
import java.util.Base64

/**
 * Brings the own contact key set back to current for a device approval when the server asks for a
 * rekey: this device's ready key set is published again at the server's revision and epoch.
 */
object KeySetRecovery {
    suspend fun recoverOwnKeySet(
        api: PritaBexApi,
        account: Account,
        relay: String,
        me: MeQuotaResponse,
        verify: suspend () -> Unit,
        report: (String) -> Unit,
        loadLocal: (String) -> ContactKeyCustodyLoadResult,
        withPrepared: ((DeviceGrantStore) -> PreparedContactDeviceGrant?) -> PreparedContactDeviceGrant?,
    ): Boolean {
        // A grant prepared for the old key set would no longer match once the set is republished.
        if (withPrepared { it.readGrant() } != null) {
            report("prepared_grant_pending")
            return false
        }
        // With a null key-set id, the agreement check always passes; the id is the quota's
        // participantId, falling back to account.id.
        val local = loadLocal(ManualTransferProtocol.participantIdFor(account.id, me, null))
        val keys = local.keySet
        try {
            // A key set that is ready but made for another relay domain counts as unavailable.
            if (local.status != CustodyState.Ready || keys == null || keys.publicKeySet.relayDomain != relay) {
                report("local_key_unavailable")
                return false
            }
            verify()
            val remote = api.getContactClipboardOwnKeySet(peek = true, session = account).body()
            verify()
            // A missing or empty body also lands here, since its state is null.
            if (remote?.state != "rekey_required") {
                report("state_conflict")
                return false
            }
            val public = keys.publicKeySet
            val encoder = Base64.getUrlEncoder().withoutPadding()
            // Revision and epoch are echoed from the state just read, so the PUT applies to that
            // server state.
            val response = api.putContactClipboardOwnKeySet(
                ContactClipboardKeySetPutRequest(
                    public.relayDomain,
                    public.participantId,
                    public.keySetId,
                    encoder.encodeToString(public.receivePublicKey),
                    encoder.encodeToString(public.signingPublicKey),
                    encoder.encodeToString(public.selfSignature),
                    remote.directoryRevision,
                    remote.grantEpoch,
                ),
                account,
            )
            verify()
            // A failed PUT, an empty body, or a state other than current returns false without a
            // report.
            val published = response.body()?.takeIf { response.isSuccessful && it.state == "current" } ?: return false
            // Constant-time comparison: true only when the server now holds exactly this local
            // public set.
            return MessageDigest.isEqual(published.toPublicKeySet().hash(), public.hash())
        } finally {
            // The finally also covers early returns and exceptions thrown by verify or the API.
            keys?.receivePrivatePkcs8?.fill(0)
            keys?.signingPrivatePkcs8?.fill(0)
        }
    }
}
