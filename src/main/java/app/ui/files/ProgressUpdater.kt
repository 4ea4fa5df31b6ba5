/*
 * Progress callback that turns a progress fraction into a whole percentage. It passes that value,
 * with the lease currently in the shared ref, to ForegroundLeases.releaseLeaseFrom. Both modes
 * compute the same value, and nothing happens while the ref holds null.
 */
package app.ui.files

import android.content.Context
import app.transfer.ForegroundTransferLease
import app.transfer.ForegroundLeases
import kotlin.jvm.internal.Ref

class ProgressUpdater(
    private val leaseRef: Ref.ObjectRef<ForegroundTransferLease?>,
    private val context: Context?,
    private val viewModel: FilesViewModel,
    private val mode: Int,
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        when (mode) {
            0 -> {
                leaseRef.element?.let {
                    ForegroundLeases.releaseLeaseFrom(
                        context = context!!,
                        tokenStore = viewModel.tokenStore,
                        lease = it,
                        value = (progress * 100).toInt(),
                    )
                }
            }

            else -> {
                // toInt truncates, so 0.456 gives 45 and 0.999 gives 99. The context must be
                // non-null whenever a lease is set, or the !! throws.
                val p = (progress * 100).toInt()
                leaseRef.element?.let {
                    ForegroundLeases.releaseLeaseFrom(
                        context = context!!,
                        tokenStore = viewModel.tokenStore,
                        lease = it,
                        value = p,
                    )
                }
            }
        }
    }
}
