package app.trust

/** Renders one byte as two lower-case hex digits. */
class ByteHexFormatter(val kind: Int) : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
