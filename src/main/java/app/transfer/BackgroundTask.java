package app.transfer;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.work.impl.WorkDatabase;

import io.sentry.android.core.ScreenshotEventProcessor;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.google.common.util.concurrent.ListenableFuture;
import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import app.startup.StartupTask;
import androidx.work.impl.model.WorkGenerationalId;

/**
 * One-shot tasks selected by kind: 0 starts a manual-transfer queue and listens for its result,
 * any other hands a work id to every scheduler and then schedules again.
 */
public final class BackgroundTask implements Runnable {
    private final int kind; private final Object first, second, third, fourth;
    /** Kind 0: starts the future [first] makes, then runs [fourth] on the executor [third] when it ends; [second] names it in the log. */
    public BackgroundTask(Object first, Object second, Object third, Object fourth) { this(0, first, second, third, fourth); }
    public BackgroundTask(int kind, Object first, Object second, Object third, Object fourth) { this.kind = kind; this.first = first; this.second = second; this.third = third; this.fourth = fourth; }
    @Override public void run() {
        switch (kind) {
            // The future is created on the calling thread. If that throws, the failure is logged
            // and the completion runs on the executor, and no listener is attached. Otherwise the listener
            // runs on that same executor when the future completes.
            case 0: { Function0<?> queue = (Function0<?>) fourth; ListenableFuture<?> future; try { future = (ListenableFuture<?>) ((Function0<?>) first).invoke(); } catch (Exception e) { Log.w("ManualTransferWorker", "Manual-transfer queue " + (String) second + " failed"); ((Executor) third).execute(queue::invoke); break; } future.addListener(new StartupTask(future, (String) second, queue, 4), (Executor) third); break; }
            // Every scheduler cancels this work id first. Scheduling then runs again with the same
            // scheduler list.
            default: for (Scheduler runnable : (List<Scheduler>) first) runnable.cancel(((WorkGenerationalId) second).getWorkSpecId()); Schedulers.schedule((Configuration) third, (WorkDatabase) fourth, (List<Scheduler>) first); break;
        }
    }
}
