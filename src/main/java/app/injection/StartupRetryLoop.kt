package app.injection

import com.pritabex.app.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Runs one startup step every 5 s. The counter starts at 12 and a failed step resets it to 12,
// so the next logged-in step refreshes the roster.
fun startupRetryLoop(activity: MainActivity): suspend CoroutineScope.() -> Unit = {
    val ticks = Ref.IntRef()
    ticks.element = 12
    while (true) {
        // If runSafely returns false, the counter goes back to 12, so the next logged-in step
        // refreshes the roster.
        if (!runSafely(sessionCheckLambda(activity, ticks))) {
            ticks.element = 12
        }
        delay(5000L)
    }
}
