/*
 * Suspend-style action that hands a dao, bundle id, local path, attempt and completion callback to
 * OutboxTransactions.applyUpdateInTransaction. It forwards the Continuation and returns the
 * helper's result unchanged.
 */
package app.data.dao;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import outbox.OutboxTransactions;

/**
 * Runs an outbox update transaction for the given bundle, path and attempt, passing the completion
 * callback along.
 */
public final class OutboxWriteAction implements Function1<Continuation<? super Unit>, Object> {
  public final OutboxDaoImpl dao;

  public final String bundleId;

  public final String localPath;

  public final int attempt;

  /**
   * Passed along untouched; this class never invokes it, so when it runs is up to the helper.
   */
  public final Function0 onComplete;

  public OutboxWriteAction(OutboxDaoImpl $dao, String $bundleId, String $localPath, int $attempt,
      Function0 $onComplete) {
    this.dao = $dao;
    this.bundleId = $bundleId;
    this.localPath = $localPath;
    this.attempt = $attempt;
    this.onComplete = $onComplete;
  }

  @Override
  public Object invoke(Continuation<? super Unit> p1) {
    return OutboxTransactions.applyUpdateInTransaction(dao, bundleId, localPath, attempt,
        onComplete, p1);
  }
}
