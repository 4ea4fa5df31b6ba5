/*
 * Renders the Saved Clips tab in Jetpack Compose from the SavedClipsUiState that
 * SavedClipsViewModel publishes, and sends each tap back to a view-model method. The screen keeps
 * little state of its own. The list, editor, delete-confirmation and detail dialogs appear only
 * while their fields in that state are set. When the state marks authentication as pending, the
 * tab runs a biometric or device-credential prompt and reports the result to the view model.
 * Top-level helpers copy text to the clipboard, run that prompt and open the system share sheet.
 */
package app.ui.savedclips

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import app.clipboard.DismissAction
import app.clipboard.StateUpdateAction
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.pritabex.app.R
import com.pritabex.app.data.db.SavedClip

/**
 * Edits the view model's ClipEditorState, with each change sent through onUpdate as a transform of
 * the current state. Save is disabled only for a protected clip with a blank body: a protected
 * body of "  " disables it, while an empty unprotected body does not. textVisible is remembered
 * without a key, so it reads isProtected only when the dialog first enters composition, and
 * toggling protection while the dialog is open neither hides nor shows the text.
 */
@Composable
fun ClipEditorDialog(
    editor: ClipEditorState,
    onUpdate: ((ClipEditorState) -> ClipEditorState) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Protected text starts hidden.
    val textVisible = remember { mutableStateOf(!editor.isProtected) }
    val bodyMissing = editor.isProtected && editor.body.isBlank()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onSave, enabled = !bodyMissing) {
                Text(stringResource(R.string.clip_edit_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.clip_edit_cancel))
            }
        },
        title = { Text(stringResource(R.string.clip_edit_title)) },
        text = {
            ClipEditorBodyContent(editor, editor.isProtected && editor.title.isBlank(), onUpdate, textVisible)
        },
    )
}

/**
 * Shows a clip's title with a body supplied separately by the caller (detailBody in
 * SavedClipsTab), not read from the clip. Tapping outside the dialog runs the same onClose as the
 * Close button.
 */
@Composable
fun SavedClipDetailDialog(
    clip: SavedClip,
    body: String,
    onCopy: () -> Unit,
    onClose: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onCopy) {
                Text(stringResource(R.string.clip_copy))
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text(stringResource(R.string.clip_close))
            }
        },
        title = { Text(clip.title) },
        text = { Text(body) },
    )
}

/**
 * One row of the list. revealedText is null while the text is hidden and drives the eye icon. It
 * drives the supporting text only for protected clips, so an unprotected clip always shows
 * plainBody, with null shown as "", whatever revealedText holds. Each menu entry hands its
 * callback to DismissAction together with menuVisible.
 */
@Composable
fun SavedClipItem(
    clip: SavedClip,
    revealedText: String?,
    onClick: () -> Unit,
    onToggleReveal: () -> Unit,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onShare: () -> Unit,
    onToggleProtection: () -> Unit,
    onDelete: () -> Unit,
) {
    // The menu's open flag belongs to this row and lives only in composition, so it starts closed
    // again whenever the row leaves composition and returns.
    val menuVisible = remember { mutableStateOf(false) }
    ListItem(
        headlineContent = { SavedClipItemContent(clip) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        // Protected clips show the revealed text or bullets; other clips their plain body.
        supportingContent = { Text(if (clip.isProtected) revealedText ?: "••••••••" else clip.plainBody.orEmpty(), maxLines = 2) },
        leadingContent = {
            if (clip.isProtected) Icon(Icons.Filled.Lock, null)
        },
        trailingContent = {
            Row {
                IconButton(onClick = onToggleReveal) {
                    // The open eye shows while the text is hidden and the crossed-out eye shows
                    // while it is revealed, so the icon names the action a tap will take.
                    Icon(if (revealedText == null) Icons.Filled.Visibility else Icons.Filled.VisibilityOff, null)
                }
                Box {
                    IconButton(onClick = { StateUpdateAction(menuVisible, 20).invoke() }) {
                        Icon(Icons.Filled.MoreVert, null)
                    }
                    DropdownMenu(expanded = menuVisible.value, onDismissRequest = { StateUpdateAction(menuVisible, 21).invoke() }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.clip_copy)) },
                            onClick = { DismissAction(onCopy, menuVisible, 3).invoke() },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.clip_edit)) },
                            onClick = { DismissAction(onEdit, menuVisible, 4).invoke() },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.clip_share)) },
                            onClick = { DismissAction(onShare, menuVisible, 5).invoke() },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.clip_protect)) },
                            onClick = { DismissAction(onToggleProtection, menuVisible, 6).invoke() },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.clip_delete)) },
                            onClick = { DismissAction(onDelete, menuVisible, 7).invoke() },
                        )
                    }
                }
            }
        },
    )
}

/** Opens or closes a saved clip's menu (StateUpdateAction and DismissAction close it through here). */
fun setMenuVisible(menuVisible: MutableState<Boolean>, visible: Boolean) {
    menuVisible.value = visible
}

/**
 * uiStateHolder is kept as a State so it can be passed down unread, while uiState is its delegated
 * value for reads in this function. The three dialogs below are independent, so every one whose
 * field is set is shown, in the order editor, delete confirmation, then detail.
 */
@Composable
fun SavedClipsTab(viewModel: SavedClipsViewModel, listState: LazyListState) {
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }

    // Both effects are keyed on Unit. refresh runs once each time the tab enters composition, not
    // on recomposition, and clearEphemeral runs when the tab leaves composition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    DisposableEffect(Unit) { onDispose { viewModel.clearEphemeral() } }

    // Prompt for authentication while an action is pending.
    LaunchedEffect(uiState.authPending) {
        // The effect restarts only when authPending changes, so a flag that stays true prompts
        // once. A failure calls clearAuthPending, and a later change back to true starts a new
        // prompt. The first composition also runs this effect with false, and this return skips
        // that case.
        if (!uiState.authPending) return@LaunchedEffect
        authenticate(
            context = context,
            title = context.getString(R.string.biometric_title),
            subtitle = context.getString(R.string.biometric_subtitle),
            onSuccess = { viewModel.onAuthSuccess() },
            onFail = { viewModel.clearAuthPending() },
        )
    }
    // showSnackbar suspends until the snackbar is dismissed, and only then is the message cleared.
    // If a new message arrives first, this effect is cancelled and restarted for it. Clearing
    // moves the key through null, so the same text can show again later.
    LaunchedEffect(uiState.message) {
        uiState.message?.let { snackbar.showSnackbar(it); viewModel.clearMessage() }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { viewModel.startCreate() },
                icon = { Icon(Icons.Filled.Add, null) },
                text = { Text(stringResource(R.string.clip_add)) },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Dismissable warning card.
            var warnDismissed by remember { mutableStateOf(false) }
            // warnDismissed uses remember, not rememberSaveable, so the card comes back whenever
            // the tab leaves composition or the activity is recreated, for example on rotation.
            if (!warnDismissed) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    ),
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            stringResource(R.string.save_warning_title),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(stringResource(R.string.save_warning_body), style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { warnDismissed = true }) {
                            Text(stringResource(R.string.save_warning_ok))
                        }
                    }
                }
            }

            // The rest of the height shows the clips, or the empty state when there are none.
            SavedClipsTabContent2(listState, uiStateHolder, viewModel, context)(PaddingValues())
        }
    }

    uiState.editor?.let { editor ->
        ClipEditorDialog(
            editor = editor,
            onUpdate = viewModel::updateEditor,
            onSave = viewModel::saveEditor,
            onDismiss = viewModel::dismissEditor,
        )
    }

    // The confirm and cancel buttons take SettingsActionRef objects built from the view model as
    // their click handlers. The body text differs only by whether the clip is protected.
    uiState.confirmDelete?.let { clip ->
        AlertDialog(
            onDismissRequest = { viewModel.cancelDelete() },
            title = { Text(stringResource(R.string.clip_delete_title)) },
            text = {
                Text(
                    if (clip.isProtected) stringResource(R.string.clip_delete_protected_text)
                    else stringResource(R.string.clip_delete_text),
                )
            },
            confirmButton = {
                TextButton(onClick = SettingsActionRef(viewModel, 0)) {
                    Text(stringResource(R.string.clip_delete_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = SettingsActionRef(viewModel, 1)) {
                    Text(stringResource(R.string.clip_edit_cancel))
                }
            },
        )
    }

    val detailClip = uiState.detailClip
    val detailBody = uiState.detailBody
    // The locals let smart casts apply, which reading through the delegated uiState would not
    // allow. The dialog needs both values to be non-null.
    if (detailClip != null && detailBody != null) {
        // Copy always marks the text sensitive, whether or not the clip is protected. It closes
        // the dialog before showing the toast, and it copies the detailBody captured in this
        // composition.
        SavedClipDetailDialog(
            clip = detailClip,
            body = detailBody,
            onCopy = {
                copyToClipboard(context, detailBody, true)
                viewModel.closeDetail()
                Toast.makeText(
                    context,
                    context.getString(R.string.copied),
                    Toast.LENGTH_SHORT,
                ).show()
            },
            onClose = { viewModel.closeDetail() },
        )
    }
}

/**
 * Replaces the primary clip with a fixed label. The cast throws if the service lookup returns
 * null. Below API 33, or with sensitive false, the clip carries no extras: sensitive true on API
 * 32 gives a plain clip.
 */
fun copyToClipboard(context: Context, text: String, sensitive: Boolean) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val data = ClipData.newPlainText("PritaBex", text)
    // On API 33+ a sensitive clip is hidden from the system clipboard preview.
    if (sensitive && Build.VERSION.SDK_INT >= 33) {
        data.description.extras = PersistableBundle().apply {
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
    }
    manager.setPrimaryClip(data)
}

/** Asks for a biometric or the device credential on the hosting activity; without one the prompt fails. */
fun authenticate(context: Context, title: String, subtitle: String, onSuccess: () -> Unit, onFail: () -> Unit) {
    // LocalContext can be a ContextWrapper around the activity, so baseContext is unwrapped until
    // a FragmentActivity appears or the chain reaches a non-wrapper. A ContextThemeWrapper over
    // the activity takes one step, while an application context ends with activity null.
    var current = context
    while (current !is FragmentActivity && current is ContextWrapper) current = current.baseContext
    val activity = current as? FragmentActivity
    val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    // Any canAuthenticate result other than BIOMETRIC_SUCCESS, such as no enrolled biometric and
    // no screen lock, calls onFail at once without showing a prompt.
    if (activity == null || BiometricManager.from(context).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
        onFail()
        return
    }
    // Only success and error are handled. A single unrecognised biometric raises
    // onAuthenticationFailed, which keeps the prompt open, so onFail comes from errors such as
    // cancellation or lockout. Both callbacks run on the main thread through the main executor.
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFail()
    }
    // With DEVICE_CREDENTIAL allowed, PromptInfo is built without a negative button, because the
    // builder rejects one in that combination.
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
        BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle)
            .setAllowedAuthenticators(authenticators).build(),
    )
}

/**
 * Opens the system chooser for plain text with no chooser title. Starting from an Activity means
 * FLAG_ACTIVITY_NEW_TASK is not needed.
 */
fun Activity.presentShareSheet(text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    startActivity(Intent.createChooser(send, null))
}
