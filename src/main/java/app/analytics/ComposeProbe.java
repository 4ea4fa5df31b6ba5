/*
 * Answers one of three questions for its owner, chosen by the id fixed at construction. Id 0
 * blocks on the owner's source through FutureAwaiter, id 1 returns the display density as a boxed
 * Float, and any other id reports whether Compose UI loads.
 */
package app.analytics;

import android.util.DisplayMetrics;

import androidx.compose.ui.platform.AndroidComposeView;

import app.analytics.log.StringResourceHelper;
import app.cache.FutureAwaiter;

import kotlin.jvm.functions.Function0;

public final class ComposeProbe implements Function0 {
    public final int id;
    public final DeviceEnvironment owner;

    public ComposeProbe(DeviceEnvironment owner, int id) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                return FutureAwaiter.await(this.owner.source);
            case 1:
                return Float.valueOf(((DisplayMetrics) this.owner.displayMetrics.getValue()).density);
            default:
                try {
                    // Touching the companion fails when Compose UI is missing at runtime
                    AndroidComposeView.Companion companion = AndroidComposeView.Companion;
                    return true;
                } catch (Throwable e) {
                    // Any Throwable, including a linkage error, is written to the owner's report
                    // log and turned into false instead of being thrown on.
                    StringResourceHelper.appendError("Compose not available: ", e, '.', this.owner.report.log);
                }
                return false;
        }
    }
}
