/*
 * Mutable tree node holding an optional tag or text, attributes, children and style flags.
 */
package app.trust

internal data class Node(
    val tag: String?,
    val text: String? = null,
    val attributes: MutableMap<String, String> = mutableMapOf(),
    val children: ArrayList<Node> = ArrayList(),
    var style: StyleFlags = StyleFlags(0, 0, false),
)
