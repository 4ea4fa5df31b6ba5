package app.viewmodel

/**
 * Mutable [CreationExtras] implementation.
 *
 * @param initialExtras initial extras for this object
 */
public class MutableCreationExtras(
    initialExtras: CreationExtras = EmptyCreationExtras,
) : CreationExtras() {
    init {
        // Entries are copied into this instance's own map, so later sets never touch
        // initialExtras.
        extras.putAll(initialExtras.extras)
    }

    /**
     * Associates the given [key] with the given [value].
     */
    public operator fun <T> set(key: LockedState, value: T?) {
        // A null value still stores the key, so it counts toward equality.
        extras[key] = value
    }

    public override operator fun get(key: LockedState): Any? = extras[key]
}
