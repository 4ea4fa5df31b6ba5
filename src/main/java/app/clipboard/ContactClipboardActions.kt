/*
 * Lays out a contact's clipboard offer as a row of two buttons, each enabled by its own flag, so
 * the caller decides which actions are live: an outlined one that calls onCopy and a filled one
 * that calls onTrustAndCopy.
 */
package app.clipboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pritabex.app.R

/**
 * The two buttons under a contact's clipboard offer: copy (labelled [label], copy or retry the
 * confirmation) and decline.
 */
@Composable
fun ContactClipboardActions(
    copyEnabled: Boolean,
    onCopy: () -> Unit,
    onTrustAndCopy: () -> Unit,
    trustAndCopyEnabled: Boolean,
    modifier: Modifier,
    label: String,
) {
                            // The two buttons sit 8 dp apart and are aligned to the top, so
                            // buttons of different heights line up along their upper edges.
                            androidx.compose.foundation.layout.Row(
                                modifier = modifier,
                                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                                verticalAlignment = androidx.compose.ui.Alignment.Top,
                            ) {
                                // The first button shows the caller's label as given.
                                androidx.compose.material3.OutlinedButton(
                                    onClick = onCopy,
                                    enabled = copyEnabled,
                                ) {
                                    Text(label)
                                }
                                // This button's label comes from the contact_clipboard_decline
                                // string resource and is looked up during composition, unlike the
                                // first button's label, which the caller passes in.
                                androidx.compose.material3.Button(
                                    onClick = onTrustAndCopy,
                                    enabled = trustAndCopyEnabled,
                                ) {
                                    androidx.compose.material3.Text(
                                        androidx.compose.ui.res.stringResource(
                                            R.string.contact_clipboard_decline,
                                        ),
                                    )
                                }
                            }
}
