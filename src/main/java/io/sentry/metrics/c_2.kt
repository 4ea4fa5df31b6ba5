/*
 * When run, cancels c as a CoroutineJob with a null argument; a null c does nothing.
 */
package io.sentry.metrics

import jobs.CoroutineJob

public class c_2(@JvmField public val c: Any?, @JvmField public val b: Int) : Runnable {
    override fun run() {
        // Every value of b reaches else; a non-null c that isn't a CoroutineJob throws
        // ClassCastException.
        when (b) {
            else -> {
                (c as CoroutineJob?)?.cancel(null)
            }
        }
    }
}
