package app.ui.common

import java.io.File

/**
 * The screen's side of an action that the view model runs for it: where the action's message is
 * shown and where a file it fetched is handed on (the screen opens it in a viewer).
 */
interface Messenger {
    fun show(message: String)

    fun open(file: File)
}
