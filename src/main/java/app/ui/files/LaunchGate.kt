package app.ui.files

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One share-link handoff: the link is launched (share sheet) at most once, or copied, and the
 * outcome stays in [status]. A failed step leaves its failure status.
 */
class LaunchGate(private val link: String) {
    /** The status the gate and the dialog set (DismissAction sets Dismissed). */
    @JvmField
    val flow = MutableStateFlow(HandoffStatus.Pending)

    val status: StateFlow<HandoffStatus> = flow.asStateFlow()

    /** Read-only view of the status for the code the handoff reports to. */
    val tracker = Tracker(status)

    class Tracker(val status: StateFlow<HandoffStatus>)

    /**
     * Launches the link once: only while Pending. True when [launch] took it (status Launched);
     * when it throws, the status becomes [failure] and the result is false.
     */
    fun tryLaunch(failure: HandoffStatus, launch: (Any?) -> Any?): Boolean {
        if (!flow.compareAndSet(HandoffStatus.Pending, HandoffStatus.Launched)) return false
        return try {
            launch(link)
            true
        } catch (e: Exception) {
            flow.value = failure
            false
        }
    }

    /**
     * Hands the link to [action] (the copy path) unless the handoff was dismissed. True when it
     * succeeded (status Completed); when it throws, the status becomes [failure].
     */
    fun attempt(failure: HandoffStatus, action: (String) -> Unit): Boolean {
        if (flow.value == HandoffStatus.Dismissed) return false
        return try {
            action(link)
            flow.value = HandoffStatus.Completed
            true
        } catch (e: Exception) {
            flow.value = failure
            false
        }
    }
}
