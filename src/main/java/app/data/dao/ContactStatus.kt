package app.data.dao

/**
 * Ties keep current. Unknown statuses rank 0, so they never replace a ranked one.
 */
fun higherStatus(
    current: String,
    candidate: String,
): String = if (statusRank(candidate) > statusRank(current)) candidate else current

fun statusRank(status: String): Int =
    when (status) {
        "definitively_rejected" -> 1
        "ambiguous" -> 2
        "accepted" -> 3
        else -> 0
    }
