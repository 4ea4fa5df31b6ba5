/*
 * Wraps one call of a Kotlin callback with a fixed boolean as a Runnable, so it can be posted to
 * an executor or handler.
 */
package app.transfer;

public final class BooleanCallbackTask implements Runnable {
    private final boolean value;
    private final kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> callback;
    public BooleanCallbackTask(kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> callback, boolean value) { this.callback = callback; this.value = value; }
    @Override public void run() { callback.invoke(value); }
}
