package home

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/** The home screen's state: the error its snackbar shows, cleared once shown. */
class HomeViewModel : ViewModel() {
    val errorMessage = MutableStateFlow<String?>(null)
}
