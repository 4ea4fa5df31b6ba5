package dimens

/** Largest content width in dp, by window width class. */
object ContentWidths {
    const val standard = 600f
    const val expanded = 1200f
}
