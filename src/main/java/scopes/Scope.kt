package scopes

import kotlinx.coroutines.CoroutineScope

/** kotlinx.coroutines' CoroutineScope, as `SnapshotSyncController` is handed it. */
typealias Scope = CoroutineScope
