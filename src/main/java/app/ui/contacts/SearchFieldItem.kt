package app.ui.contacts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/**
 * Holds no text of its own: it shows query and reports edits through onQueryChange. The caller
 * must feed the new value back as query, or typing shows nothing.
 */
class SearchFieldItem(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("contacts-search"),
            label = { Text(stringResource(R.string.contacts_search_label)) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = stringResource(R.string.cd_search),
                )
            },
            singleLine = true,
        )
    }
}
