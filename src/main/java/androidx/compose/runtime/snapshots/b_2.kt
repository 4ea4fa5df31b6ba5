package androidx.compose.runtime.snapshots

/**
 * The first commit's one-argument callback over a captured value; [kind] selects what it does.
 * Kind 1 (`saveBrowseEntry`): the saved file's location or the failure's message goes to the
 * captured message callback.
 */
class b_2(private val target: Any?, private val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (kind) {
        1 -> (target as (String) -> Unit)(p1 as String)
        else -> throw IllegalArgumentException("No case $kind")
    }
}
