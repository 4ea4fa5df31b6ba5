/*
 * Holds one style rule: an element tag, an optional class name, the StyleFlags it applies, a
 * specificity and an order.
 */
package app.trust

data class SelectorRule(
    val tag: String,
    val className: String?,
    val style: StyleFlags,
    val specificity: Int,
    val order: Int,
) {
    override fun toString(): String =
        "Rule(tag=$tag, className=$className, style=$style, specificity=$specificity, order=$order)"
}
