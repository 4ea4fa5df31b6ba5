/*
 * A sink that takes one log message per call.
 */
package replay

interface LogSink {
    fun log(message: String)
}
