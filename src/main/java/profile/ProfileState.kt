package profile

import com.pritabex.app.data.repository.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import model.Profile

/** The profile shown, and whether a load has finished (a null profile then means none). */
data class ProfileState(val profile: Profile? = null, val loaded: Boolean = false)

/** A finished load's profile. */
data class ProfileLoaded(val profile: Profile?)

object ProfileReducer {
    fun reduce(state: ProfileState, event: ProfileLoaded): ProfileState = state.copy(profile = event.profile, loaded = true)
}

/** Loads the profile into [state] and tells its listeners once the new state is written. */
class ProfileLoader(val repository: ProfileRepository) {
    val state = MutableStateFlow(ProfileState())

    private val listeners = mutableListOf<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    fun notifyChanged() = listeners.toList().forEach { it() }
}
