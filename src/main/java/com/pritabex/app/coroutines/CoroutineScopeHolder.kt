package com.pritabex.app.coroutines

import kotlinx.coroutines.CoroutineScope

/** The scope a notification copy runs in (the activity's lifecycle scope), as copyEventAndFinish names it. */
typealias CoroutineScopeHolder = CoroutineScope
