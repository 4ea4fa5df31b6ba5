package app.ui.files

/**
 * Where a share-link handoff stands. The order is read by ordinal (ActionSuspendLambda): the first
 * status still launches, the two failures keep the dialog open, the last three end it.
 */
enum class HandoffStatus {
    Pending,
    LaunchFailed,
    CopyFailed,
    Launched,
    Completed,
    Dismissed,
}
