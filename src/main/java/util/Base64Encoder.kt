package util

object Base64Encoder {
    /** A notification id that stays the same for one namespace and id, across processes. */
    fun stableId(namespace: String, id: String): Int = "$namespace:$id".hashCode()
}
