/*
 * Supplies default values by integer kind: fresh mutable states, Unit placeholders, theme objects,
 * a replay executor and a JSON media type. Kind 8 and every unlisted kind throw, which is how a
 * missing composition-local provider shows up.
 */
package app.ui.files

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import app.ui.theme.AppColors
import app.ui.theme.AppDimens
import app.ui.theme.Palette
import java.util.concurrent.Executors

/**
 * Default-value factories for remembered state, composition locals and shared helpers;
 * [kind] picks which value is produced.
 */
class StateDefaults(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        var type: MediaType? = null
        return when (kind) {
            // Each call creates a new state holder, so separate invocations never share state.
            0 -> mutableStateOf(null)
            1 -> mutableIntStateOf(0)
            2 -> mutableStateOf(null)
            3 -> mutableStateOf(null)
            4 -> mutableStateOf(null)
            5 -> mutableStateOf(null)
            6 -> Unit
            7 -> Unit
            8 -> throw IllegalStateException("CompositionLocal LocalLifecycleOwner not present")
            9 -> Unit
            // Every call builds a new single-thread scheduled executor whose thread comes from
            // PostHog's thread factory.
            10 -> Executors.newSingleThreadScheduledExecutor(com.posthog.internal.PostHogThreadFactory("PostHogReplayThread"))
            11 -> {
                null
            }
            12 -> AppDimens
            13 -> AppColors(
                Palette.Background,
                Palette.Surface,
                Palette.SurfaceVariant,
                Palette.Outline,
                Palette.TextPrimary,
                Palette.TextSecondary,
                Palette.Accent,
            )
            14 -> true
            15 -> {
                try {
                    // If parsing throws, this branch returns null instead of failing.
                    type = "application/json; charset=utf-8".toMediaType()
                } catch (e: Throwable) {
                }
                type
            }
            else -> throw IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present")
        }
    }
}
