package app.coroutines

/** The scope a decompiled suspend block receives (kotlinx.coroutines' CoroutineScope). */
typealias CoroutineScopeHolder = kotlinx.coroutines.CoroutineScope
