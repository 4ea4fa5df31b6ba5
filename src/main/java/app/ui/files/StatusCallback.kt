package app.ui.files

import android.util.Log

/** What a [RequestRunner] run ended with; kind 11 logs the last state of a replaced join request. */
class StatusCallback(private val kind: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (kind) {
            else -> Log.i("JoinViewModel", "Replaced join request: ${result ?: "no answer"}")
        }
    }
}
