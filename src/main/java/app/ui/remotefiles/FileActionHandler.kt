/*
 * Routes a value by kind. File values run the open or share action and pass along a nested kind-0
 * or kind-1 handler built with the same onResult and context.
 */
package app.ui.remotefiles

import android.content.Context
import java.io.File

// Kinds 0 and 1 report an action's label; kind 2 opens a file, any other kind shares it.
class FileActionHandler(
    private val context: Context,
    private val onResult: (String) -> Unit,
    private val kind: Int,
) : (Any) -> Unit {
    /**
     * Same as the primary constructor, with the first two arguments swapped.
     */
    constructor(onResult: (String) -> Unit, context: Context, kind: Int) : this(context, onResult, kind)

    override fun invoke(value: Any) {
        when (kind) {
            0 -> {
                // A value that is not a FileAction throws ClassCastException here.
                val action = value as FileAction
                onResult(context.getString(action.labelRes))
            }
            1 -> {
                val action = value as FileAction
                onResult(context.getString(action.labelRes))
            }
            2 -> {
                val file = value as File
                // For example, kind 2 given a File runs Open with a launcher of kind 0 and a
                // handler of kind 0.
                runFileAction(FileAction.Open, FileIntentLauncher(context, file, 0), FileActionHandler(onResult, context, 0))
            }
            else -> {
                val file = value as File
                runFileAction(FileAction.Share, FileIntentLauncher(context, file, 1), FileActionHandler(onResult, context, 1))
            }
        }
    }
}
