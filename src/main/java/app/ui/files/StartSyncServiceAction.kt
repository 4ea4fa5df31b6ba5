/*
 * When invoked, acquires a foreground transfer lease and stores it in a shared Ref cell. A
 * StopSyncServiceAction built with the same cell reads that lease later to release it.
 */
package app.ui.files

import android.content.Context
import app.auth.AuthSessionSnapshot
import app.transfer.ForegroundTransferLease
import app.transfer.ForegroundLeases
import kotlin.jvm.internal.Ref

internal class StartSyncServiceAction(
  private val context: Context?,
  private val request: AuthSessionSnapshot,
  private val tag: String,
  private val resultRef: Ref.ObjectRef<ForegroundTransferLease?>,
  private val viewModel: FilesViewModel,
) : () -> Unit {
  /** The form ImportFileLambda builds, its foreground-lease cell first; kind 1, the one shown, is this start. */
  constructor(resultRef: Ref.ObjectRef<ForegroundTransferLease?>, context: Context?, viewModel: FilesViewModel, request: AuthSessionSnapshot, tag: String, kind: Int) :
    this(context, request, tag, resultRef, viewModel)

  override fun invoke() {
    // Context must be non-null, or the !! throws before any lease is taken. The lease is built
    // from the view model's token store, the session snapshot and the tag.
    resultRef.element = ForegroundLeases.acquireLease(context!!, viewModel.tokenStore, request, tag)
  }
}
