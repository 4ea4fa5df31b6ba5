/*
 * Draws one button label as a Text, picked by `kind` from the current value of a State. Kind 0
 * reads that value as SignInUiState, and every other kind reads it as SettingsUiState. If the
 * State holds the other type, the cast throws ClassCastException. The object is itself a
 * three-argument function, and invoke hands its scope, composer and changed flags to the
 * composable content lambda.
 */
package app.join

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.settings.SettingsUiState
import com.pritabex.app.R

// Slot content for the sign-in and settings screens; `kind` selects which slot is drawn.
class ScreenSlotContent(val state: State<*>, val kind: Int) :
    Function3<Any, Composer, Int, Unit> {

    // Once compiled, this composable body takes (scope, composer, changed), the same as invoke.
    private val content: @Composable Any.() -> Unit = {
        when (kind) {
            0 -> {
                val st: SignInUiState = state.value as SignInUiState
                // When the code came from another device, this shows the email-a-new-code-instead
                // label. Otherwise it shows the send-new-code label.
                Text(if (st.codeFromAnotherDevice) stringResource(R.string.signin_email_new_code_instead) else stringResource(R.string.signin_send_new_code))
            }

            1 -> {
                val settingsState: SettingsUiState = state.value as SettingsUiState
                Text(text = when {
                    // While cacheClearing is true the label reads as clearing, so the button text
                    // follows the ongoing operation.
                    settingsState.cacheClearing -> stringResource(R.string.settings_clearing)
                    else -> stringResource(R.string.settings_clear)
                })
            }

            // The branches are tested in order. For example, with planLoading false, planError
            // null, plan "FREE" and billingLoading true, the label is the opening one, because
            // billingLoading is checked before the name. With billingLoading false, plan "Free"
            // matches "free" ignoring case and gives upgrade.
            2 -> Text(text = when {
                (state.value as SettingsUiState).planLoading -> stringResource(R.string.settings_checking)
                (state.value as SettingsUiState).planError != null || (state.value as SettingsUiState).plan == null -> stringResource(R.string.settings_retry)
                (state.value as SettingsUiState).billingLoading -> stringResource(R.string.settings_opening)
                (state.value as SettingsUiState).plan.equals("free", ignoreCase = true) -> stringResource(R.string.settings_upgrade)
                else -> stringResource(R.string.settings_manage_plan)
            })

            else -> {
                // Any kind other than 0, 1 or 2 lands here, negative values included.
                val settingsState: SettingsUiState = state.value as SettingsUiState
                Text(text = when {
                    settingsState.diagnosticsCopied -> stringResource(R.string.settings_copied)
                    else -> stringResource(R.string.settings_copy)
                })
            }
        }
    }

    /**
     * The composer and changed bitmask are passed through unaltered, so the content takes part in
     * the caller's composition.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any, composer: Composer, changed: Int) {
        (content as androidx.compose.runtime.internal.ComposableLambda)(scope, composer, changed)
    }
}
