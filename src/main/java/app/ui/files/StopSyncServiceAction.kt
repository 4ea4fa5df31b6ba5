package app.ui.files

import android.content.Context
import app.transfer.ForegroundTransferLease
import app.transfer.ForegroundLeases
import kotlin.jvm.internal.Ref

internal class StopSyncServiceAction(
  private val context: Context?,
  private val resultRef: Ref.ObjectRef<ForegroundTransferLease?>,
) : () -> Unit {
  /** The form ImportFileLambda builds, its foreground-lease cell first; kind 1, the one shown, is this stop. */
  constructor(resultRef: Ref.ObjectRef<ForegroundTransferLease?>, context: Context?, kind: Int) : this(context, resultRef)

  override fun invoke() {
    // Does nothing when no lease was stored; context is dereferenced, and can throw, only when a
    // lease exists.
    resultRef.element?.let { ForegroundLeases.releaseLease(context!!, it) }
  }
}
