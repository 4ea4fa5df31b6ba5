/*
 * Applies a fixed string to its input in one of several ways chosen by type. It can test a Pair,
 * set a semantics property, or return a modified copy of a UI state.
 */
package com.pritabex.app.data.repository

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import app.clipboard.ClipboardUiState
import app.ui.savedclips.ClipEditorState

/**
 * Type 0 returns a Boolean. Types 1, 3, 4 and 5 return Unit. Types 2 and 6 return copies. Any
 * other type number replaces the ClipEditorState body.
 */
class SemanticsLambda(
    val value: String,
    val type: Int,
) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? = when (type) {
        // Matches only when the pair's first component equals value, so it can serve as a filter
        // predicate.
        0 -> (input as Pair<*, *>).first == value
        1 -> {
            val block = input as SemanticsPropertyReceiver
            block.stateDescription = value
            Unit
        }
        // Returns a new state instead of changing the input.
        2 -> (input as ClipboardUiState).copy(errorMessage = value)
        3 -> {
            val block = input as SemanticsPropertyReceiver
            block.contentDescription = value
            Unit
        }
        4 -> {
            val block = input as SemanticsPropertyReceiver
            block.contentDescription = value
            Unit
        }
        5 -> {
            val block = input as SemanticsPropertyReceiver
            block.stateDescription = value
            Unit
        }
        6 -> (input as ClipEditorState).copy(title = value)
        else -> (input as ClipEditorState).copy(body = value)
    }
}
