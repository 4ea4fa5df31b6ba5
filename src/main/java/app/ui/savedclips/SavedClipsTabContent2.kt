/*
 * Renders the body of the saved clips tab from an externally held list state, UI state holder,
 * view model and context. Each composition reads the current clip list from the state holder. With
 * no clips it centers a placeholder made of an icon and two lines of text. Otherwise it shows a
 * lazy list whose rows come from savedClipItems. All content is inset by the padding that the
 * caller passes in.
 */
package app.ui.savedclips

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import app.ui.theme.TextSecondary
import app.trust.savedClipItems

/** Body of the saved clips tab, laid out inside the scaffold's padding. */
class SavedClipsTabContent2(
    val listState: LazyListState,
    val uiState: State<SavedClipsUiState>,
    val viewModel: SavedClipsViewModel,
    val context: Context,
) {
    /**
     * As an operator, the instance is called like a composable function; reading uiState.value
     * inside it makes the body recompose whenever the clips change.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // fillMaxSize comes before padding, so the content sits inset within the full area rather
        // than being shrunk first and padded outside.
        Box(Modifier.fillMaxSize().padding(padding)) {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives this box all the height the Column has left; as the Column's
                // only child, it takes the whole column.
                Box(Modifier.fillMaxSize().weight(1f)) {
                    // Zero clips show the placeholder; one or more clips switch to the list.
                    if (uiState.value.clips.isEmpty()) {
                        Column(
                            Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // A null contentDescription makes the icon decorative, so
                            // accessibility services announce only the two texts.
                            Icon(Icons.Default.Bookmarks, contentDescription = null, modifier = Modifier.size(64.dp), tint = TextSecondary)
                            Spacer(Modifier.height(16.dp))
                            Text(stringResource(R.string.saved_empty), style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                stringResource(R.string.saved_empty_hint),
                                color = TextSecondary,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // The list state is owned by the class, not remembered here, so the same
                        // scroll state is used again when the list reappears after being empty.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(bottom = 88.dp),
                        ) {
                            // The helper receives the state holder itself rather than a snapshot
                            // of the clips, along with the view model and context.
                            savedClipItems(uiState, viewModel, context)
                        }
                    }
                }

            }
        }
    }

}
