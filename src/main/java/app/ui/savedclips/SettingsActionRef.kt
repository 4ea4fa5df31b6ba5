/*
 * Provides a function object with no arguments that runs one action on a view model or the
 * activity, chosen by an integer kind. The receiver is stored untyped and cast only when the
 * action is invoked. A kind paired with the wrong receiver type therefore fails at call time, not
 * at construction.
 */
package app.ui.savedclips

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.viewModelScope
import com.pritabex.app.MainActivity
import app.settings.SettingsViewModel
import app.transfer.BackgroundDeliveryState
import app.transfer.WorkScheduler
import java.net.URI
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.launch

/** Bound action on a view model or activity; [kind] selects which action runs. */
class SettingsActionRef(
    private val receiver: Any?,
    val kind: Int,
) : () -> Unit {
    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
    ) : this(receiver, 5)

    /**
     * Each call casts the receiver again; a null receiver or one of another type throws instead of
     * running anything.
     */
    override fun invoke() {
        // Kinds 5 and 7 run the same dismiss call; any value outside 0 to 8, including negatives,
        // falls to the else branch and resets the startup session.
        when(kind) {
            0 -> {
                val viewModel = receiver as SavedClipsViewModel
                // The pending clip is read at call time, so a tap that arrives after the dialog
                // state has cleared does nothing.
                val clip = viewModel.uiState.value.confirmDelete
                if (clip != null) {
                    viewModel.confirmDelete()
                }
            }
            1 -> (receiver as SavedClipsViewModel).cancelDelete()
            2 -> (receiver as SettingsViewModel).showDeviceNameDialog()
            3 -> (receiver as SettingsViewModel).copyDiagnostics()
            4 -> (receiver as SettingsViewModel).runBackgroundDeliveryNow()
            5 -> (receiver as SettingsViewModel).dismissDeviceNameDialog()
            6 -> (receiver as SettingsViewModel).saveDeviceName()
            7 -> (receiver as SettingsViewModel).dismissDeviceNameDialog()
            8 -> (receiver as MainActivity).loadStartupState()
            else -> (receiver as MainActivity).resetLocalSessionAfterStartupFailure()
        }
    }

}
