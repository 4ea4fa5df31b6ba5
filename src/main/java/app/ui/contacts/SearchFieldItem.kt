/*
 * Renders the contacts search box as a lazy-list item. Content draws a single-line outlined text
 * field that shows query and sends each edit to onQueryChange. invoke adapts it to a lazy list's
 * three-argument item content. The field keeps no text of its own. The caller must rebuild the
 * item with the new query, or the text shown will not change.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

class SearchFieldItem(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
) : (Any?, Any?, Any?) -> Any? {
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

    /** [Content] as a lazy list's item content: scope, composer, change flags (ContactGrantLambda kind 3). */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val scope = p1 as LazyItemScope
        val field: @Composable () -> Unit = { with(scope) { Content() } }
        // The change flags in p3 are ignored, and 0 is passed instead.
        @Suppress("UNCHECKED_CAST")
        (field as (Composer, Int) -> Unit)(p2 as Composer, 0)
        return Unit
    }
}
