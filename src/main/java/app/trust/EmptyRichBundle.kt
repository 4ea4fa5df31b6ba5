package app.trust

/** A value that carries the rich-clipboard prefix but no usable rich bundle. */
internal object EmptyRichBundle
