package app.compose.node

/** The text of a value class's toString, as ToDevicesEvent builds it: [prefix], the count, [suffix]. */
object ComposeNodeHelper {
    @JvmStatic
    fun concat(count: Int, prefix: String, suffix: String): String = prefix + count + suffix
}
