package app.ui.files

import androidx.compose.runtime.State

/** True while [state] holds true (a running action). */
fun isBusy(state: State<*>): Boolean = state.value == true
