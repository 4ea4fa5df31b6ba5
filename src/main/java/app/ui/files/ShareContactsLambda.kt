/*
 * Imports a list of picked files for one contact while the same account stays signed in. It checks
 * the account, refreshes contacts and confirms the contact is still listed. It then imports each
 * URI in order on the IO dispatcher and counts each one that completes. Finally it hands that
 * count to a deferred action on the contact's target. Any failed check or import throws and leaves
 * the remaining files unimported.
 */
package app.ui.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.join.AppHelpers
import app.transfer.DeferredAction
import com.pritabex.app.data.repository.SyncSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import kotlin.jvm.internal.Ref

class ShareContactsLambda(
    private val viewModel: FilesViewModel,
    private val account: Account,
    private val uris: List<Uri>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val contactRef: ContactHolder,
    private val contactEmail: String,
    private val fileOption: AuthSessionSnapshot,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val repository = viewModel.contactsRepository
        val store = viewModel.tokenStore
        check(store.isAccountCurrent(account)) {
            "The signed-in account changed before file selection completed."
        }
        // The refresh time is passed as an ISO-8601 string from Instant.toString.
        val refreshedAt = Instant.now().toString()
        // The result is kept only if the account is still current and the refresh returned
        // SyncSuccess. Otherwise snapshot is null.
        val snapshot =
            repository.refreshContacts(refreshedAt).takeIf {
                store.isAccountCurrent(account)
            } as? SyncSuccess
        val contacts =
            snapshot?.snapshot?.let { fetched ->
                AppHelpers.filterContacts(
                    fetched.contacts,
                    repository.contactFilter.value,
                )
            }
        // A null contact list, from a failed refresh or an account switch, fails here just like a
        // missing contact.
        check(contacts?.any { it.id == contactEmail } == true) {
            "This contact is no longer available. Refresh Contacts."
        }
        val imported = Ref.IntRef()
        // The account is rechecked before each file. For example, if the account changes after two
        // of three files, the third throws before import.
        uris.forEach { uri ->
            check(store.isAccountCurrent(account)) {
                "The signed-in account changed."
            }
            // A failure to persist read permission is ignored, and the import still tries to open
            // the URI.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            // getOrThrow rethrows a failed import, so later URIs are skipped and the count is
            // never delivered.
            withContext(
                Dispatchers.IO,
                ImportFileLambda(
                    viewModel,
                    account,
                    context,
                    uri,
                    fileOption,
                    viewModel.displayNameOf(context, uri) ?: "file",
                    contactEmail,
                ),
            ).getOrThrow()
            // Counts only imports whose Result succeeded.
            imported.element++
        }
        viewModel.launchAction(
            contactRef.target,
            DeferredAction(29, viewModel, imported),
        )
    }
}
