package app.trust

/**
 * Example: enable 1, disable 2 merged with enable 2 gives enable 3, disable 0; hidden never
 * resets.
 */
data class StyleFlags(val enable: Int, val disable: Int, val hidden: Boolean) {
    // Bits set in the next style take precedence over this one's.
    fun merge(next: StyleFlags): StyleFlags = StyleFlags(
        enable = (enable and next.disable.inv()) or next.enable,
        disable = next.disable or (next.enable.inv() and disable),
        hidden = hidden || next.hidden,
    )

    override fun toString(): String = "Style(enable=$enable, disable=$disable, hidden=$hidden)"
}
