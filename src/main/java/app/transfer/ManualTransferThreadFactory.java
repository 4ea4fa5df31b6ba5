package app.transfer;

import java.util.concurrent.ThreadFactory;

/** Creates the daemon thread that runs the manual-transfer queue. */
public final class ManualTransferThreadFactory implements ThreadFactory {
    @Override public Thread newThread(Runnable r) {
        // A daemon thread never keeps the process alive just because a transfer is still queued.
        Thread t = new Thread(r, "manual-transfer-queue"); t.setDaemon(true); return t;
    }
}
