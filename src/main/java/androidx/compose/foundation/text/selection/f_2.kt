package androidx.compose.foundation.text.selection

/** The app's three-part text joins under their merged name (`a_2` kind 3: a message, a space, its rider). */
object f_2 {
    @JvmStatic
    fun n(first: String, separator: String, second: String): String = first + separator + second
}
