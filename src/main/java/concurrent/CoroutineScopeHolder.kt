package concurrent

import kotlinx.coroutines.CoroutineScope

/** The composition's coroutine scope that ActionCallback's message kind launches in. */
typealias CoroutineScopeHolder = CoroutineScope
