/*
 * Packs one action and up to four captured values into a single callable, and picks the action by
 * a case number when it runs. Each constructor fixes which slot holds which value. Each branch of
 * invoke casts those slots back to the types its case needs, so a value in the wrong slot fails
 * with a ClassCastException only when the action runs. The branches read and write state held
 * elsewhere: repository flows, view-model fields, and a key store guarded by a lock. Each call
 * reads its captures afresh and returns Unit, a value or null, depending on the case.
 */
package app.trust

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.pritabex.app.R
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.PendingJoinRequestsResponse
import com.pritabex.app.data.repository.ApiHolder
import com.pritabex.app.data.repository.ApprovalResult
import com.pritabex.app.data.repository.ClipSyncHost
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.ContactGrantHolder
import com.pritabex.app.data.repository.ContactGrantRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.DownloadTarget
import com.pritabex.app.data.repository.FileDownloadAction
import com.pritabex.app.data.repository.IllegalStateMessageException
import com.pritabex.app.data.repository.VerifiedDeviceGrant
import com.pritabex.app.service.NotificationActionReceiver
import com.pritabex.app.util.OwnedIncomingFileProvider

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipboardOps
import app.auth.loadClip
import app.auth.ScopeEntry
import app.async.SuspendAction
import app.clipboard.ClipboardLoad
import app.clipboard.ClipboardViewModel
import app.clipboard.pendingRequest
import app.clipboard.selectedAccount
import app.clipboard.writeClipboard
import io.sentry.Sentry

import java.security.MessageDigest
import java.util.ArrayList
import java.util.UUID

import app.ui.files.FilesViewModel
import app.ui.files.FilesViewModelLambda
import app.ui.files.HandoffStatus
import app.ui.files.LaunchGate
import app.ui.files.PendingHandoff
import app.ui.files.setShown

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import app.ui.files.approvalMessage
import app.ui.files.beginTransfer
import app.ui.files.currentAccount
import app.ui.files.displayName
import app.ui.files.onDownloadFailed
import app.ui.files.session
import app.ui.files.showNotice
import com.pritabex.app.data.repository.account
import com.pritabex.app.data.repository.currentEntry
import com.pritabex.app.data.repository.differsFrom
import com.pritabex.app.data.repository.getRelayTarget
import com.pritabex.app.data.repository.lastSession
import com.pritabex.app.data.repository.pendingRequests
import com.pritabex.app.data.repository.replaceEntry
import com.pritabex.app.data.repository.scopeStore
import com.pritabex.app.data.repository.verifiedGrants
import kotlin.jvm.internal.Ref

import retrofit2.Response

/**
 * Function0 whose body is picked by [caseIndex] and runs on the four captured values.
 */
class ContactSyncLambda(
	val caseIndex: Int,
	val arg1: Any?,
	val arg2: Any?,
	val arg3: Any?,
	val arg4: Any?,
) : () -> Any? {
	/**
	 * Reorders its arguments so the repository lands in arg1 and the coroutine context in arg3,
	 * which are the slots cases 3 and 4 read them from.
	 */
	constructor(context: CoroutineContext, repo: DeviceRepository, arg2: Any?, arg4: Any?, caseIndex: Int) :
		this(caseIndex, repo, arg2, context, arg4)

	/**
	 * Always builds case 13. The report flag goes last, so arg1 to arg3 hold the result, the view
	 * model and the error, as that branch expects.
	 */
	constructor(reportSent: Ref.BooleanRef, result: ApprovalResult, viewModel: FilesViewModel, error: Exception) :
		this(13, result, viewModel, error, reportSent)

	/**
	 * Case 11's form (SessionSuspendLambda): a loaded clipboard snapshot applied for [sessionId],
	 * with the recent [domains] loaded beside it.
	 */
	constructor(caseIndex: Int, clipboard: ClipboardLoad, viewModel: ClipboardViewModel, sessionId: Account, domains: List<*>) :
		this(caseIndex, clipboard as Any?, viewModel as Any?, sessionId as Any?, domains as Any?)

	/**
	 * Any case number not matched below falls to the else branch and is treated as a file query.
	 */
	override fun invoke(): Any? = when (caseIndex) {
		// Acts as a compare-and-set on the scope store. The replace runs only if the account's
		// current entry still equals the captured owner, and the new entry is returned only if the
		// replace succeeds. If another writer has already changed the entry, the owner check
		// fails, nothing is written, and the result is null.
		2 -> {
			val repo = arg1 as ClipboardRepository
			val scopeForCarrier = arg2 as Account
			val owner = arg3 as ScopeEntry
			val targetScope = arg4 as ScopeEntry
			(if (repo.scopeStore.currentEntry(scopeForCarrier) == owner && repo.scopeStore.replaceEntry(scopeForCarrier, targetScope)) targetScope else null)
		}
		// Publishes the pending join requests from an HTTP response, after dropping the session's
		// own requests.
		3 -> {
			val signal = arg3 as CoroutineContext
			val repo = arg1 as DeviceRepository
			val httpResponse = arg2 as Response<*>
			val session = arg4 as AuthSessionSnapshot
			// Throws if the calling coroutine was cancelled, so a cancelled caller does not
			// overwrite the published list.
			signal.ensureActive()
			val approvals = repo.pendingRequests
			// A null body yields an empty list rather than leaving the old list in place.
			val bodyRequests = httpResponse.body() as PendingJoinRequestsResponse?
			val requests =
				bodyRequests?.requests ?: emptyList()
			approvals.value = repo.withoutOwnRequests(requests, session)
			Unit
		}
		// Swaps the cached device table for the freshly fetched trusted devices. It returns the
		// previous devices keyed by deviceId only when the session differs from the one recorded
		// at the last refresh; otherwise it returns an empty map.
		4 -> {
			val signal = arg3 as CoroutineContext
			val repo = arg1 as DeviceRepository
			val session = arg2 as AuthSessionSnapshot
			@Suppress("UNCHECKED_CAST")
			val trustedDevices = arg4 as ArrayList<CachedDevice>
			signal.ensureActive()
			val generationAtStart = repo.lastSession
			// On the first refresh lastSession is null, so no change is reported and the result is
			// empty.
			val connectionGenerationChanged = generationAtStart != null && generationAtStart.differsFrom(session)
			val (previousDevices, refreshedDevices) = repo.deviceDao.replaceAndReadForRefresh(
				trustedDevices
			)
			// Recorded after the table swap so that the next refresh compares against this
			// session.
			repo.lastSession = session
			repo.devicesState.value = refreshedDevices
			if (connectionGenerationChanged) previousDevices.associateBy { it.deviceId } else emptyMap()
		}
		// True means the work should be dropped. Any one condition is enough: the rejection is
		// tracked, the host is stopped, the cause no longer equals the current key, or the account
		// is no longer current. For example, a cause from an older key gives true even while the
		// host runs.
		5 -> {
			val repo = arg1 as ClipSyncHost
			val rejection = arg2 as String
			val reconcileCause = arg3 as String
			val currentScope = arg4 as Account
			(repo.rejectionTracker.isRejected(rejection) || repo.isStopped() || reconcileCause != repo.keyTracker.currentKey() || !repo.accountStore.isCurrent(currentScope))
		}
		// Loads the contact's custody keys for a relay domain and participant. It returns
		// Unavailable if that key set is already in the discarded set or if discardRevokedKey
		// reports false.
		6 -> {
			val holder = arg1 as ApiHolder
			val relayDomain = arg2 as String
			val participantId = arg3 as String
			val staleHash = arg4 as ByteArray
			val store = holder.custodyStore
			// With no relay client, a null target is passed on to discardRevokedKey.
			val relay = store.relayClient?.getRelayTarget(relayDomain)
			// The lock is held across the discarded check, the discard, the read and any clear, so
			// another thread using the same lock cannot interleave on this key set.
			synchronized(ContactClipboardKeyStore.lock) {
				if (!ContactClipboardKeyStore.discardedKeys.contains(store.storageDir + ContactClipboardKeyStore.keySetIdFor(relayDomain, participantId))
					&& store.discardRevokedKey(relayDomain, participantId, relay)
				) {
					val reader = store.createCustodyStore(relayDomain, participantId)
					val record = reader.readCustodyRecord()
					// A missing record yields the store's unavailable result rather than null.
					var result = if (record != null) reader.resolveRecord(record) else ClipboardKeysetStore.unavailableResult()
					val keySet = result.keySet
					// Local keys whose public hash equals the stale hash are not handed out.
					if (result.status == CustodyState.Ready && keySet != null
						&& MessageDigest.isEqual(keySet.publicKeySet.hash(), staleHash)
					) {
						// A successful clear reports Missing. A failed clear reports Unavailable.
						result = if (store.clearKeys(relayDomain, participantId)) {
							ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
						} else {
							ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
						}
					}
					result
				} else {
					ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
				}
			}
		}
		// Publishes a verified grant for the holder's account, with the custody's grant digest
		// joined into one string with no separator.
		7 -> {
			val request = arg1 as ContactGrantRepository
			val session = arg2 as ContactGrantHolder
			val grant = arg3 as PreparedContactDeviceGrant
			val response = arg4 as ContactClipboardDeviceGrantResponse
			val callback = request.verifiedGrants
			val account = session.account
			// Validate every field of the grant and check its envelope digest before publishing it.
			val custody = ContactKeyCustody(response)
			callback.value = (
				VerifiedDeviceGrant(account, grant, custody.grantDigest.joinToString("", transform = ByteHexFormatter(3)))
			)
			Unit
		}
		// Passes the notification intent to the receiver, together with the captured account,
		// which may be null.
		8 -> {
			run {
				val receiver = arg1 as NotificationActionReceiver
				val context = arg2 as Context
				val intent = arg3 as Intent
				val sessionAtStart = arg4 as Account?
				receiver.handleAction(context, intent, sessionAtStart)
			}
		}
		// The result goes into the shared ObjectRef, so the caller reads it from the ref; invoke
		// itself returns Unit here.
		9 -> {
			run {
				@Suppress("UNCHECKED_CAST")
				val loaded = arg1 as Ref.ObjectRef<Any?>
				val context = arg2 as Context
				val message = arg3 as String
				val type = arg4 as String
				loaded.element =
					ClipboardOps.loadClip(context, message, type)
			}
		}
		// Writes the latest server clip into the clipboard for the given account, passing every
		// field of the response unchanged.
		10 -> {
			run {
				val context = arg1 as Context
				val account = arg2 as ClipboardViewModel
				val scope = arg3 as Account
				val latest = arg4 as ClipboardLatestResponse
				writeClipboard(
					context,
					account,
					scope,
					latest.id,
					latest.contentType,
					latest.text,
					latest.richHtml,
					latest.payloadBase64,
					latest.encrypted,
					latest.isRich,
					true
				)
				Unit
			}
		}
		// The account is selected only when the load carries a pending request. The follow-up
		// action is queued for that account either way.
		11 -> {
			run {
				val loaded = arg1 as ClipboardLoad
				val viewModel = arg2 as ClipboardViewModel
				val oldScope = arg3 as Account
				val latest = arg4 as List<*>
				if (loaded.pendingRequest != null) {
					viewModel.selectedAccount = oldScope
				}
				viewModel.runForAccount(
					oldScope,
					androidx.compose.foundation.text.o0_2(6, loaded, viewModel, oldScope, latest)
				)
				Unit
			}
		}
		// Starts a contacts file download for the signed-in account, or shows a sign-in message
		// when there is none.
		12 -> {
			run {
				val account = arg1 as FilesViewModel
				val context = arg2 as Context
				@Suppress("UNCHECKED_CAST")
				val savingId = arg3 as MutableState<Account?>
				@Suppress("UNCHECKED_CAST")
				val timerState = arg4 as MutableState<Boolean>
				val session = account.session
				val scope = session.currentAccount()
				if (scope == null) account.showMessage(
					context.getString(R.string.files_msg_sign_in)
				)
				else {
					// Records the account in the shared state before beginTransfer runs.
					savingId.value = scope
					val callback = FilesViewModelLambda(account, 12)
					val handoffJob = session.beginTransfer(
						FileDownloadAction(account, scope, true, "contacts", callback, 2)
					) as PendingHandoff?
					if (handoffJob != null) {
						account.viewModelScope.launch(
							block = SuspendAction(account, handoffJob, null, 12)
						)
					}
					setShown(timerState, true)
				}
				Unit
			}
		}
		// Turns an approval failure into the message shown to the user. A report goes out only
		// when the flag is set and the phone was approved, and any exception while reporting is
		// ignored so the message is still set.
		13 -> {
			run {
				val diagnosticsReportSent = arg4 as Ref.BooleanRef
				val transferResult = arg1 as ApprovalResult
				val viewModel = arg2 as FilesViewModel
				val error = arg3 as Exception
				if (diagnosticsReportSent.element && transferResult.phoneApproved) {
					// The report name is ApiError's reportName when present, otherwise the
					// exception's simple class name.
					val reportName = (error as? ApiError)?.reportName
						?: error.javaClass.simpleName
					try {
						Sentry.withScope(ErrorReportAction(reportName, 16))
					} catch (_: Exception) {
					}
				}
				// The message is chosen in this order: approved phone, flag set without approval,
				// key mismatch, any other IllegalStateMessageException message, then the fallback
				// text. For example, with the flag false and an IOException, the fallback text is
				// used.
				val sendResult = if (diagnosticsReportSent.element
					&& transferResult.phoneApproved
				) {
					"This phone was approved, but receive setup did not finish. Tap Set up contact files to retry."
				} else if (diagnosticsReportSent.element) {
					"File keys were imported safely, but receive setup did not finish. Tap Set up contact files to retry."
				} else {
					(error as? IllegalStateMessageException)?.message?.let { message ->
						if (message
							== "Existing file keys differ. Review them on the device that holds them."
						) {
							// The key-mismatch case also stores the refused request, raises
							// keysDiffer and posts a notice. It then shows the localized text in
							// place of the raw message.
							viewModel.refusedRequest = transferResult.request
							viewModel.keysDiffer.value = true
							val notice = viewModel.appContext.getString(
								R.string.files_own_security_keys_differ
							)
							viewModel.showNotice(
								notice,
								"refused",
								true
							)
							viewModel.appContext.getString(
								R.string.files_own_security_keys_differ
							)
						} else message
					} ?: "File approval could not be verified. Existing keys were preserved. Refresh to retry."
				}
				viewModel.approvalMessage.value = sendResult
				Unit
			}
		}
		14 -> {
			run {
				val viewModel = arg2 as FilesViewModel
				val context = arg3 as Context
				val uri = arg4 as Uri
				// Tries to keep read access to the URI across restarts and ignores any failure. A
				// name is still returned, and it defaults to "file" when none is found.
				runCatching {
					context.contentResolver.takePersistableUriPermission(
						uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION
					)
				}
				viewModel.displayName(context, uri) ?: "file"
			}
		}
		15 -> {
			run {
				val viewModel = arg1 as FilesViewModel
				val failure = arg2 as Exception
				val failedTarget = arg3 as Ref.ObjectRef<*>
				val attachment = arg4 as Ref.ObjectRef<*>
				// The target and attachment are read from the refs at this moment, and either may
				// still be null.
				viewModel.onDownloadFailed(
					failure,
					failedTarget.element as DownloadTarget?,
					attachment.element as String?
				)
				Unit
			}
		}
		16 -> {
			run {
				val launch = arg1 as LaunchGate
				@Suppress("UNCHECKED_CAST")
				val fail = arg2 as (String) -> Unit
				@Suppress("UNCHECKED_CAST")
				val finishWelcome = arg3 as () -> Unit
				@Suppress("UNCHECKED_CAST")
				val proceed = arg4 as () -> Unit
				// Nothing runs unless the gate accepts the attempt. If the tracker already shows
				// Completed, the welcome is finished before proceed runs.
				if (launch.attempt(
						HandoffStatus.CopyFailed,
						fail,
					)
				) {
					if (launch.tracker.status.value == HandoffStatus.Completed) finishWelcome()
					proceed()
				}
			}
		}
		else -> run {
			// Queries the incoming-file provider with the captured URI, provider, string and
			// string array.
			run {
				val collectionIndex = arg1 as Uri
				val provider = arg2 as OwnedIncomingFileProvider
				val sink = arg3 as String
				@Suppress("UNCHECKED_CAST")
				val encrypted = arg4 as Array<String>
				OwnedIncomingFileProvider.queryFile(collectionIndex, provider, sink, encrypted)
			}
		}
	}
}
