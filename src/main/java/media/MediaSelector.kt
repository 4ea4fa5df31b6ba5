package media

/**
 * The first commit's predicate over a [MediaViewModel]'s pending saves; [kind] selects the test.
 * Kind 5 (`DispatchWrapper.onActivityResult`) takes the save whose owner is still signed in.
 */
class MediaSelector(private val viewModel: MediaViewModel, private val kind: Int) : (Any?) -> Boolean {
    override fun invoke(candidate: Any?): Boolean = when (kind) {
        5 -> viewModel.isCurrentOwner((candidate as PendingSave).item)
        else -> throw IllegalArgumentException("No case $kind")
    }
}
