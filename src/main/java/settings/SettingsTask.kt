package settings

import app.settings.BillingCoroutine
import app.settings.SettingsViewModel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** The settings coroutine [id] of [viewModel] (0 opens billing, else reloads the delivery state), as a launch block. */
class SettingsTask(
    private val viewModel: SettingsViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val id: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        BillingCoroutine(id, viewModel).run()
    }
}
