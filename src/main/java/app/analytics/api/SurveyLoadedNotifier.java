/*
 * Reports to a TelemetryOptions callback whether surveys are loaded, based on the ReplayController
 * of the Analytics instance. A missing controller or a clear loaded flag reports false at once.
 * Otherwise the survey list is read under the controller's lock and true is reported.
 */
package app.analytics.api;

import java.util.List;

import app.analytics.core.ReplayController;
import app.analytics.log.StringResourceHelper;
import app.telemetry.TelemetryOptions;
import kotlin.collections.CollectionsKt;

public final class SurveyLoadedNotifier {
    public final Analytics session;
    public final TelemetryOptions callback;

    public SurveyLoadedNotifier(Analytics session, TelemetryOptions callback) {
        this.session = session;
        this.callback = callback;
    }

    public final void notifySurveysLoaded() {
        Analytics sessionInstance = this.session;
        TelemetryOptions listener = this.callback;
        boolean isLoaded = false;
        ReplayController replayCtrl = sessionInstance.getReplayController();
        // Reading loaded.get() needs a non-null controller, and a null controller is treated the
        // same as one that is not loaded.
        if (replayCtrl != null && replayCtrl.loaded.get()) {
            isLoaded = true;
        }
        if (!isLoaded) {
            Analytics.reportSurveysLoaded(listener, false);
            return;
        }
        try {
            ReplayController sdkSurveyController = sessionInstance.getReplayController();
            List currentSurveys = null;
            if (sdkSurveyController != null) {
                // The list reference is read while holding surveysLock, so it is not read in the
                // middle of an update by code that takes the same lock.
                synchronized (sdkSurveyController.surveysLock) {
                    currentSurveys = sdkSurveyController.surveys;
                }
            }
            // Snapshot of the loaded surveys; not passed on yet.
            List listSnapshot = currentSurveys == null ? CollectionsKt.emptyList() : currentSurveys;
        } catch (Throwable e) {
            // Any Throwable is logged with the callback's diagnostics and swallowed, so the true
            // report below still runs.
            StringResourceHelper.logFailure("Failed to notify surveys loaded: ", e, '.', listener.diagnostics);
        }
        Analytics.reportSurveysLoaded(listener, true);
    }
}
