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

import com.pritabex.app.concurrent.ListenableFutureHandle;
import com.pritabex.app.data.support.SchedulerConfig;
import com.pritabex.app.scheduling.WorkScheduler;
import com.pritabex.app.scheduling.WorkSchedulers;
import com.pritabex.app.tasks.StartupTask;
import com.pritabex.app.workid.WorkKey;

/**
 * One-shot tasks selected by kind: 0 starts a manual-transfer queue and listens for its result,
 * 1 captures a Sentry screenshot, 2 registers a draw listener once the decor view exists,
 * 3 hands a work id to every scheduler and then schedules again.
 */
public final class BackgroundTask implements Runnable {
    private final int kind; private final Object first, second, third, fourth;
    public BackgroundTask(int kind, Object first, Object second, Object third, Object fourth) { this.kind = kind; this.first = first; this.second = second; this.third = third; this.fourth = fourth; }
    @Override public void run() {
        switch (kind) {
            // The future is created on the calling thread. If that throws, the failure is logged
            // and a_2 runs on the executor, and no listener is attached. Otherwise the listener
            // runs on that same executor when the future completes.
            case 0: { @SuppressWarnings("unchecked") Function1<Boolean, Unit> queue = (Function1<Boolean, Unit>) fourth; ListenableFutureHandle future; try { future = (ListenableFutureHandle) ((Function0<?>) first).invoke(); } catch (Exception e) { Log.w("ManualTransferWorker", "Manual-transfer queue " + (String) second + " failed"); ((Executor) third).execute(new androidx.compose.material.ripple.a_2(queue, 12)); break; } future.addListener(new StartupTask(future, (String) second, queue, 4), (Executor) third); break; }
            // countDown sits in finally, so a thread waiting on the latch is released even when
            // the capture throws. The reference is set only on success.
            case 1: try { ((AtomicReference) second).set(((ScreenshotEventProcessor) first).a((Activity) third)); } finally { ((CountDownLatch) fourth).countDown(); } break;
            // peekDecorView returns null until the decor view exists, and in that case nothing is
            // registered. getClass on fourth throws NullPointerException before the listener is
            // added if fourth is null.
            case 2: View view = ((Window) first).peekDecorView(); if (view != null) { ((Window) first).setCallback((Window.Callback) second); io.sentry.android.core.internal.util.j_2 listener = new io.sentry.android.core.internal.util.j_2(view, (Runnable) third); ((io.sentry.android.core.n0_2) fourth).getClass(); view.getViewTreeObserver().addOnDrawListener(listener); } break;
            // Every scheduler cancels this work id first. Scheduling then runs again with the same
            // scheduler list.
            default: for (WorkScheduler runnable : (List<WorkScheduler>) first) runnable.cancel(((WorkKey) second).workSpecId); WorkSchedulers.schedule((SchedulerConfig) third, (WorkDatabase) fourth, (List<WorkScheduler>) first); break;
        }
    }
}
