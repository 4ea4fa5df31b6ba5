/*
 * Suspend-style action that forwards a dao, two strings and an outbox item to one of two
 * OutboxTransactions helpers. The Continuation is passed straight through, and the helper's result
 * is returned unchanged.
 */
package app.data.dao;

import com.pritabex.app.data.db.OutboxItem;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import outbox.OutboxTransactions;

/**
 * Runs one of two outbox item transactions for the given dao and item; the variant selects which.
 */
public final class OutboxMutation implements Function1<Continuation<? super Unit>, Object> {
  /**
   * 0 runs the in-place update; any other value runs the replacement.
   */
  public final int variant;

  public final OutboxDaoImpl dao;

  public final String first;

  public final String second;

  public final OutboxItem item;

  public OutboxMutation(OutboxDaoImpl $dao, String $first, String $second, OutboxItem $item,
      int variant) {
    this.variant = variant;
    this.dao = $dao;
    this.first = $first;
    this.second = $second;
    this.item = $item;
  }

  @Override
  public Object invoke(Continuation<? super Unit> p1) {
    if (variant == 0) {
      return OutboxTransactions.updateItemInTransaction(dao, first, second, item, p1);
    }
    return OutboxTransactions.replaceItemInTransaction(dao, first, second, item, p1);
  }
}
