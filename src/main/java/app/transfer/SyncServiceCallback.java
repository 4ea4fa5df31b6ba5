/*
 * Defers one of three SyncForegroundService static actions as a thunk chosen by kind.
 */
package app.transfer;

import com.pritabex.app.service.SyncForegroundService;

import kotlin.jvm.functions.Function0;

/** Deferred calls into SyncForegroundService, selected by kind. */
public final class SyncServiceCallback implements Function0<Object> {
    private final int kind; private final SyncForegroundService service;
    public SyncServiceCallback(SyncForegroundService service, int kind) { this.kind = kind; this.service = service; }
    @Override public Object invoke() {
        switch (kind) {
            case 0: return SyncForegroundService.gracefulStopAction(service);
            case 1: return SyncForegroundService.stopForegroundAction(service);
            // Kind 0 calls gracefulStopAction and 1 calls stopForegroundAction. Any other value,
            // negatives included, calls clearLeaseOnDestroy. The result comes straight from the
            // method that was called.
            default: return SyncForegroundService.clearLeaseOnDestroy(service);
        }
    }
}
