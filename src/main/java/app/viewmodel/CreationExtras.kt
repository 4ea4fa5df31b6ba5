package app.viewmodel

/**
 * Extra values keyed by [LockedState].
 */
public abstract class CreationExtras internal constructor() {
    /**
     * Underlying map of the extras in [CreationExtras].
     */
    internal val extras: MutableMap<LockedState, Any?> = mutableMapOf()

    /**
     * Returns a value for a given [key].
     */
    public abstract operator fun get(key: LockedState): Any?

    final override fun equals(other: Any?): Boolean = other is CreationExtras && extras == other.extras

    /**
     * Equality and hash use only the stored entries, so instances with the same pairs match
     * whatever their subclass.
     */
    final override fun hashCode(): Int = extras.hashCode()

    final override fun toString(): String = "CreationExtras(extras=$extras)"
}
