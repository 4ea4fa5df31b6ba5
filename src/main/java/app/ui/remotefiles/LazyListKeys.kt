package app.ui.remotefiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

/** [items] keyed by a selector typed `(Any?) -> Any?`, as MultiSelector is; its keys are never null. */
internal fun <T> LazyListScope.items(
    items: List<T>,
    key: (Any?) -> Any?,
    itemContent: @Composable LazyItemScope.(T) -> Unit,
) = items(items, key = { item: T -> key(item)!! }, itemContent = itemContent)
