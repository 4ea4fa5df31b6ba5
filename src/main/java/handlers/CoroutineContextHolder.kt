package handlers

import android.os.Handler

/** Holds the handler that a pending runnable was posted to, so ActionCallback can cancel it. */
class CoroutineContextHolder(@JvmField val handler: Handler)
