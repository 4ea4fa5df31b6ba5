package app.util

/** The text of a value class's toString, as the lock states (Locked, Restoring) build it: [prefix], the count, [suffix]. */
object ComposeNodeHelper {
    @JvmStatic
    fun format(count: Int, prefix: String, suffix: String): String = prefix + count + suffix
}
