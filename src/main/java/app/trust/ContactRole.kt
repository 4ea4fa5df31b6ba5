package app.trust

/**
 * A contact's role in a shared list; [DeviceSortComparator] kind 0 breaks ties by [order].
 */
interface ContactRole {
    val order: Int
}
