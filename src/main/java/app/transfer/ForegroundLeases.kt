package app.transfer

import android.content.Context
import android.content.Intent
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.repository.FileDownloadAction
import com.pritabex.app.service.SyncForegroundService
import io.sentry.k4_2

object ForegroundLeases {
    fun reportError(reason: String) {
        // Reporting failures are swallowed, so this never throws to its callers.
        runCatching { k4_2.i(ErrorReportAction(reason, 14)) }
    }

    fun acquireLease(
        context: Context,
        tokenStore: EncryptedSessionStore,
        owner: AuthSessionSnapshot,
        fileName: String
    ): ForegroundTransferLease {
        return tokenStore.runIfCurrentAuthSession(
            owner,
            FileDownloadAction(owner, fileName, true, tokenStore, context, 1)
        )
    }

    fun releaseLease(context: Context, lease: ForegroundTransferLease) {
        // The lease leaves the service's map even if the stop request below cannot be delivered.
        SyncForegroundService.leases.remove(lease.operationId)
        // A failed service start is only reported. Release never throws from here.
        try {
            context.startService(
                Intent(context, SyncForegroundService::class.java).apply {
                    action = "stop"
                    putExtra("operation_id", lease.operationId)
                }
            )
        } catch (_: Exception) {
            reportError("android_foreground_transfer_stop_failed")
        }
    }

    fun releaseLeaseFrom(context: Context, tokenStore: EncryptedSessionStore, lease: ForegroundTransferLease, value: Int) {
        // This uses the session active now, which may differ from the one that acquired the lease.
        val owner = tokenStore.currentAuthSession()
        try {
            tokenStore.runIfCurrentAuthSession(owner, RecoverOwnKeySetState(lease, owner, context, value))
        } catch (_: ClipMismatchException) {
            // Ignored when the active session no longer matches.
        }
    }
}
