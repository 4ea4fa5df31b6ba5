/*
 * Draws a clip's action row: a copy button and an overflow menu with share, rename and delete
 * entries, plus pin or unpin for protected clips. The copy icon variant and the pin/unpin choice
 * both come from the clip's protection flag and label. The caller owns the menu's open state
 * through menuExpanded, and the composable only reads and writes it.
 */
package app.ui.savedclips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import com.pritabex.app.data.db.SavedClip

@Composable
fun SavedClipItemActions(
    clip: SavedClip,
    label: String?,
    onOpenClick: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    onPinClick: () -> Unit,
    onUnpinClick: () -> Unit,
    onShareClick: () -> Unit,
    onRenameClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // False only when the clip is protected and label is null. For example, isProtected=true
        // with label=null gives false, and isProtected=false gives true for any label.
        val copyWithoutReveal = !clip.isProtected || label != null

        IconButton(onClick = onOpenClick) {
            CopyIconLambda(copyWithoutReveal)
        }

        Box(contentAlignment = Alignment.TopStart) {
            // This only opens the menu. It closes through onDismissRequest or any item click,
            // which all write false to the same state.
            IconButton(onClick = { menuExpanded.value = true }) {
                menuIcon()
            }

            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
            ) {
                // Protected clips offer one of two entries, depending on whether a label is present
                if (clip.isProtected) {
                    // This is the same condition that makes copyWithoutReveal false, so the pin
                    // entry shows exactly when the copy icon uses its non-default variant.
                    if (label == null) {
                        DropdownMenuItem(
                            text = pinItemText,
                            onClick = {
                                menuExpanded.value = false
                                onPinClick()
                            },
                        )
                    } else {
                        DropdownMenuItem(
                            text = unpinItemText,
                            onClick = {
                                menuExpanded.value = false
                                onUnpinClick()
                            },
                        )
                    }
                }
                // Share, rename and delete appear for every clip, whatever its protection.
                DropdownMenuItem(
                    text = shareItemText,
                    onClick = {
                        menuExpanded.value = false
                        onShareClick()
                    },
                )
                // The rename entry builds its text from CloseIcon(clip), while the other entries
                // pass a named text value.
                DropdownMenuItem(
                    text = { CloseIcon(clip) },
                    onClick = {
                        menuExpanded.value = false
                        onRenameClick()
                    },
                )
                // Like every entry, this closes the menu before calling its callback, so the menu
                // is already dismissed when the callback runs.
                DropdownMenuItem(
                    text = deleteItemText,
                    onClick = {
                        menuExpanded.value = false
                        onDeleteClick()
                    },
                )
            }
        }
    }
}
