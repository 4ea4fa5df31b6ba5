/*
 * Reads a participant's clipboard key custody from the store's protected preferences, through
 * function objects bound to one relay domain and participant id. Every per-scope entry is keyed by
 * keySetIdFor(relayDomain, participantId) plus a suffix. CustodyLoader parses those entries into a
 * local key set, and into a repair intent when a repair is prepared; any parse or validation
 * failure is reported as Unavailable rather than thrown. When nothing at all is stored under the
 * prefix, the loader falls back to the store's readKeySet. RetainedKeySetLister turns readKeySet's
 * result into a list of zero or one key sets.
 */
package app.trust

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactKeyRepairIntent
import java.util.Base64

private class CustodyReader(
    private val self: ContactClipboardKeyStore,
    private val relayDomain: String,
    private val participantId: String,
) : () -> ContactKeyCustodyLoadResult {
    override fun invoke(): ContactKeyCustodyLoadResult =
        self.readKeySet(relayDomain, participantId)
}

internal class CustodyRecordReader(
    private val self: ContactClipboardKeyStore,
    private val relayDomain: String,
    private val participantId: String,
) : () -> String? {
    override fun invoke(): String? {
        val preferences = self.protectedPreferences().getOrNull()
        if (preferences != null) {
            val stored = preferences.getString(
                ContactClipboardKeyStore.keySetIdFor(relayDomain, participantId) + "record_v3",
                null,
            )
            if (stored != null) {
                return stored
            }
        }
        // A second call to protectedPreferences decides the outcome. If the preferences cannot be
        // read, this throws; if they can be read but hold no record, the result is null.
        if (self.protectedPreferences().isFailure) {
            throw IllegalStateException("Protected custody unavailable")
        }
        return null
    }
}

internal class CustodyLoader(
    private val self: ContactClipboardKeyStore,
    private val relayDomain: String,
    private val participantId: String,
) : () -> ContactKeyCustodyLoadResult {
    override fun invoke(): ContactKeyCustodyLoadResult {
        val preferences = self.protectedPreferences().getOrNull()
        // If the preferences cannot be read, the result is Unavailable and the Missing fallback is
        // skipped.
        var result = if (preferences == null) {
            ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
        } else {
            val prefix = ContactClipboardKeyStore.keySetIdFor(relayDomain, participantId)
            val repairState = preferences.getString(prefix + "repair_state", null)
            // The repair_state entry marks whether custody exists for this scope; without it the
            // result is Missing, which triggers the fallback below.
            if (repairState == null) {
                ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
            } else {
                try {
                    // Each string is read with !!, so an absent field throws NullPointerException,
                    // and invalid Base64 throws IllegalArgumentException; both reach the catch and
                    // give Unavailable.
                    val publicKeySet = ContactClipboardPublicKeySet(
                        preferences.getString(prefix + "relay_domain", null)!!,
                        preferences.getString(prefix + "participant_id", null)!!,
                        preferences.getString(prefix + "key_set_id", null)!!,
                        Base64.getDecoder().decode(preferences.getString(prefix + "receive_public_raw", null)!!),
                        Base64.getDecoder().decode(preferences.getString(prefix + "signing_public_raw", null)!!),
                        Base64.getDecoder().decode(preferences.getString(prefix + "self_signature", null)!!),
                    )
                    publicKeySet.validate()
                    // Entries stored under this prefix that describe a different domain or
                    // participant are rejected.
                    require(publicKeySet.relayDomain == relayDomain &&
                        publicKeySet.participantId == participantId)
                    val localKeySet = ContactClipboardLocalKeySet(
                        publicKeySet,
                        Base64.getDecoder().decode(preferences.getString(prefix + "receive_private_pkcs8", null)!!),
                        Base64.getDecoder().decode(preferences.getString(prefix + "signing_private_pkcs8", null)!!),
                    )
                    // Checks that the stored private keys belong to the public set before the set
                    // is returned as usable.
                    localKeySet.validatePrivateKeyBinding()
                    // Only "ready" and "prepared" are accepted; any other repair_state fails the
                    // require and becomes Unavailable.
                    if (repairState == "ready") {
                        ContactKeyCustodyLoadResult(CustodyState.Ready, localKeySet, null)
                    } else {
                        require(repairState == "prepared")
                        // The expected revision and epoch are stored as decimal strings, and a
                        // non-numeric value throws NumberFormatException, which is caught. The
                        // rekey flag defaults to false when absent.
                        val intent = ContactKeyRepairIntent(
                            preferences.getString(prefix + "repair_reset_id", null)!!,
                            preferences.getString(prefix + "repair_expected_revision", null)!!.toLong(),
                            preferences.getString(prefix + "repair_expected_epoch", null)!!.toLong(),
                            preferences.getBoolean(prefix + "repair_publish_existing_rekey", false),
                        )
                        ContactKeyCustodyLoadResult(CustodyState.RepairPrepared, localKeySet, intent)
                    }
                } catch (e: Exception) {
                    ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
                }
            }
        }
        if (result.status == CustodyState.Missing) {
            // The preferences are fetched again; if they have become unreadable, Missing turns
            // into Unavailable.
            val currentPreferences = self.protectedPreferences().getOrNull()
            result = if (currentPreferences == null) {
                ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
            } else {
                // Leftover keys of this scope without a repair state mean the custody is damaged.
                if (currentPreferences.all.keys.any {
                        it.startsWith(ContactClipboardKeyStore.keySetIdFor(relayDomain, participantId))
                    }
                ) {
                    // Returning here bypasses the assignment. This path is reached when
                    // repair_state is absent but some other key with this prefix exists.
                    return ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
                }
                // Only a scope with no stored keys at all falls through to readKeySet, whose
                // result replaces Missing.
                self.readKeySet(relayDomain, participantId)
            }
        }
        return result
    }
}

internal class RetainedKeySetLister(
    private val self: ContactClipboardKeyStore,
    private val relayDomain: String,
    private val participantId: String,
) : () -> List<ContactClipboardLocalKeySet> {
    override fun invoke(): List<ContactClipboardLocalKeySet> {
        val result = self.readKeySet(relayDomain, participantId)
        // Unavailable custody throws; any other status gives an empty list when the key set is
        // null, or a one-element list otherwise.
        if (result.status == CustodyState.Unavailable) {
            throw IllegalStateException("Unreadable retained custody")
        }
        return listOfNotNull(result.keySet)
    }
}
