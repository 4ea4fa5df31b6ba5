package app.transfer

import app.auth.Account

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.service.SyncForegroundService
import com.pritabex.app.session.toServiceOwner
import io.sentry.Sentry
import java.util.UUID

object ForegroundLeases {
    /**
     * The leases of running transfers, by operation id, shared by the whole process. The newest
     * one is [current], the transfer the foreground service shows.
     */
    class Registry {
        private val leases = linkedMapOf<String, ForegroundTransferLease>()

        val current: ForegroundTransferLease?
            get() = synchronized(this) { leases.values.lastOrNull() }

        fun add(lease: ForegroundTransferLease) = synchronized(this) { leases[lease.operationId] = lease }

        fun remove(operationId: String) {
            synchronized(this) { leases.remove(operationId) }
        }

        /** Runs [block] with the lease only while it is registered for [owner]; returns whether it ran. */
        fun withCurrent(operationId: String, owner: Account?, block: (ForegroundTransferLease) -> Unit): Boolean {
            val lease = synchronized(this) { leases[operationId]?.takeIf { it.owner == owner } } ?: return false
            block(lease)
            return true
        }
    }

    /** The lease one service instance is in the foreground for. */
    class ServiceRuntime {
        var active: ForegroundTransferLease? = null
    }

    /**
     * While attached, a change of session drops the service's active lease and runs
     * [onTransitionCleanup]; a failing cleanup is handed to [onCleanupFailure].
     */
    class SessionBinding(
        private val tokenStore: EncryptedSessionStore,
        private val registry: Registry,
        private val runtime: ServiceRuntime,
        private val runtimeLock: Any,
        private val onTransitionCleanup: () -> Unit,
        private val onCleanupFailure: () -> Unit,
    ) {
        private val listener: () -> Unit = {
            val active = synchronized(runtimeLock) { runtime.active.also { runtime.active = null } }
            if (active != null) {
                registry.remove(active.operationId)
                try {
                    onTransitionCleanup()
                } catch (_: Exception) {
                    onCleanupFailure()
                }
            }
        }

        fun attach() = tokenStore.addListener(listener)

        fun close() = tokenStore.removeListener(listener)
    }

    fun reportError(reason: String) {
        // Reporting failures are swallowed, so this never throws to its callers.
        runCatching { Sentry.withScope(ErrorReportAction(reason, 14)) }
    }

    fun acquireLease(
        context: Context,
        tokenStore: EncryptedSessionStore,
        owner: AuthSessionSnapshot,
        fileName: String,
        isUpload: Boolean = true,
    ): ForegroundTransferLease {
        return tokenStore.runIfCurrentAuthSession(owner) {
            // The lease is registered before the service starts, so its start finds it.
            val lease = ForegroundTransferLease(UUID.randomUUID().toString(), owner.toServiceOwner(), fileName, isUpload)
            SyncForegroundService.leases.add(lease)
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, SyncForegroundService::class.java)
                        .setAction(if (isUpload) SyncForegroundService.ACTION_START_UPLOAD else SyncForegroundService.ACTION_START_DOWNLOAD)
                        .putExtra("operation_id", lease.operationId),
                )
            } catch (e: Exception) {
                SyncForegroundService.leases.remove(lease.operationId)
                throw e
            }
            lease
        }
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
            tokenStore.runIfCurrentAuthSession(owner, LeaseRequest(lease, owner, context, value))
        } catch (_: ClipMismatchException) {
            // Ignored when the active session no longer matches.
        }
    }
}
