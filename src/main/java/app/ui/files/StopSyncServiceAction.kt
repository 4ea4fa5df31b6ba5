package app.ui.files

import android.content.Context
import app.transfer.ForegroundTransferLease
import app.transfer.ForegroundLeases
import kotlin.jvm.internal.Ref

internal class StopSyncServiceAction(
  private val context: Context?,
  private val resultRef: Ref.ObjectRef<ForegroundTransferLease?>,
) : () -> Unit {
  override fun invoke() {
    // Does nothing when no lease was stored; context is dereferenced, and can throw, only when a
    // lease exists.
    resultRef.element?.let { ForegroundLeases.releaseLease(context!!, it) }
  }
}
