package app.injection

import com.pritabex.app.MainActivity
import kotlin.jvm.internal.Ref

/**
 * One startup step. While not logged in it sets [ticks] to 12 so the roster is refreshed on the
 * first logged-in step. After that it validates the session on each step and refreshes the
 * roster once [ticks] reaches 12.
 */
fun sessionCheckLambda(activity: MainActivity, ticks: Ref.IntRef): suspend () -> Unit = {
    val loggedIn = activity.startupLoginState.value == true
    val action = if (!loggedIn) {
        StartupAction.None
    } else if (ticks.element >= 12) {
        StartupAction.RefreshRoster
    } else {
        StartupAction.ValidateSession
    }
    when (action) {
        // Set to 12 so the first step after login refreshes the roster instead of validating.
        StartupAction.None -> ticks.element = 12
        StartupAction.ValidateSession -> {
            activity.deviceRepository.pingMyDevices()
            ticks.element++
        }
        StartupAction.RefreshRoster -> {
            activity.deviceRepository.refreshCurrentDevices()
            // Restarting at 1 gives 11 validation steps, then a refresh on the 12th.
            ticks.element = 1
        }
    }
}
