/*
 * Renders the clip editor's form from a ClipEditorState draft that it only reads. Each field and
 * switch passes onDraftChanged a function that copies the draft with one property changed, so the
 * update can be applied to whatever draft the caller holds at that moment. Whether protected
 * content is shown in clear text lives in the caller-owned passwordVisible state, which this form
 * both toggles and resets. The title error comes from the caller through hasPlaceholder, while the
 * content error is worked out here from the draft.
 */
package app.ui.savedclips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

/**
 * The editor's body — title, content, protection and favorite toggles.
 *
 * @param draft Current editor state, read for display.
 * @param hasPlaceholder Whether the title field shows its error.
 * @param onDraftChanged Called with an update to apply to the draft.
 * @param passwordVisible Toggled by the content field's visibility button.
 */
@Composable
fun ClipEditorBodyContent(
    draft: ClipEditorState,
    hasPlaceholder: Boolean,
    onDraftChanged: ((ClipEditorState) -> ClipEditorState) -> Unit,
    passwordVisible: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // For a protected draft the label gains " *" to mark the title as required, the same rule
        // saveDraft checks before saving. The supporting message and the error colour, though,
        // follow hasPlaceholder alone.
        OutlinedTextField(
            value = draft.title,
            onValueChange = { value -> onDraftChanged { it.copy(title = value) } },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(stringResource(R.string.saved_title_label) + if (draft.isProtected) " *" else "")
            },
            supportingText = if (hasPlaceholder) {
                { Text(stringResource(R.string.saved_protected_title_required)) }
            } else null,
            isError = hasPlaceholder,
            singleLine = true,
        )
        // Masking and height both depend on protection and visibility together. A protected draft
        // with passwordVisible false is masked and starts at one line. A protected draft with
        // passwordVisible true, or any unprotected draft, shows plain text at a minimum of three
        // lines.
        OutlinedTextField(
            value = draft.body,
            onValueChange = { value -> onDraftChanged { it.copy(body = value) } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.saved_content_label)) },
            // Flagged while Save is disabled for it: a protected clip with a blank body.
            isError = draft.isProtected && draft.body.isBlank(),
            trailingIcon = if (draft.isProtected) {
                {
                    // Flips the shared flag, which lives outside this composable and so keeps its
                    // value between recompositions. The button only exists while the draft is
                    // protected.
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        // The lock icon has no content description, so accessibility services get
                        // no label for the button.
                        Icon(imageVector = Icons.Default.Lock, contentDescription = null)
                    }
                }
            } else null,
            visualTransformation = if (draft.isProtected && !passwordVisible.value) {
                PasswordVisualTransformation()
            } else VisualTransformation.None,
            minLines = if (draft.isProtected && !passwordVisible.value) 1 else 3,
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Visibility is reset before protection changes, so switching protection on always
            // starts with the content masked rather than in the state left from an earlier toggle.
            Switch(
                checked = draft.isProtected,
                onCheckedChange = { checked ->
                    passwordVisible.value = false
                    onDraftChanged { it.copy(isProtected = checked) }
                },
            )
            Spacer(Modifier.width(8.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.saved_make_protected),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A secondary note drawn in smaller, muted text under the switch label.
                Text(
                    text = stringResource(R.string.saved_protected_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The favorite switch only copies isFavorite and has no side effects on visibility.
            Switch(
                checked = draft.isFavorite,
                onCheckedChange = { checked -> onDraftChanged { it.copy(isFavorite = checked) } },
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.saved_favorite_toggle),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
