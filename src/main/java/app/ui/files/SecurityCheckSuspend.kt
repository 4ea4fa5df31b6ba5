/*
 * Runs the pre-send security check for one account and stops at the first step that needs the
 * user. It looks for an active repair job first, then a send approval, then syncs device keys; a
 * device-approval error from the sync triggers a second approval lookup. Each outcome is shown
 * through launchAction on the same request. hasPendingRequest is checked before each suspending
 * step, so a request that is no longer pending ends quietly.
 */
package app.ui.files

import app.auth.Account
import app.trust.ApiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows an open repair job or send approval for [target] if there is one; otherwise syncs the
 * device keys, retrying the approval once when the device still needs to be approved.
 */
internal class SecurityCheckSuspend(
    private val host: FilesViewModel,
    private val request: ActionScope,
    private val target: Account,
    private val oneTimeFileId: String,
    private val notify1To1: Boolean,
    private val notifyUnverified: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (!host.hasPendingRequest(request)) return
        val existingReview = host.fileRepository.manualE2e.repairJobs.findActive(target)
        if (existingReview != null) {
            host.launchAction(request) { host.showRepairPrompt(existingReview) }
            return
        }
        if (!host.hasPendingRequest(request)) return
        val approval = withContext(Dispatchers.IO) {
            host.approvals.ensureSendApproval(
                target,
                notify1To1 = notify1To1,
                notifyUnverified = notifyUnverified,
                oneTimeFileId = oneTimeFileId,
            )
        }
        if (approval != null) {
            host.launchAction(request) { host.showApproval(approval) }
            return
        }
        if (!host.hasPendingRequest(request)) return
        val result = host.fileRepository.syncDeviceSafely(target)
        val err = result.exceptionOrNull()
        // Only this error code gets a second approval lookup, with the 1:1 notice off and the
        // unverified notice on; any other error goes straight to the failure handler.
        if (err is ApiError && err.code == "manual_e2e_device_approval_required") {
            if (!host.hasPendingRequest(request)) return
            val retry = withContext(Dispatchers.IO) {
                host.approvals.ensureSendApproval(
                    target,
                    notify1To1 = false,
                    notifyUnverified = true,
                    oneTimeFileId = oneTimeFileId,
                )
            }
            if (retry != null) {
                host.launchAction(request) { host.showDeviceApproval(retry) }
                return
            }
        }
        // This is reached after a successful sync, or after a retry that found no approval; in
        // that second case err is still set, so the failure path runs.
        if (err == null) {
            host.launchAction(request) { host.onSecurityReady() }
        } else {
            host.launchAction(request) { host.onOwnSecurityCheckFailed(err) }
        }
    }
}
