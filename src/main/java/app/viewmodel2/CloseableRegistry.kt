/*
 * Collects AutoCloseable resources in insertion order under a shared lock, and closes a resource
 * at once instead of storing it when the registry is already marked closed.
 */
package app.viewmodel2

internal class CloseableRegistry {
    @Volatile
    var isClosed: Boolean = false
    val lock = Any()
    val taggedCloseables = LinkedHashMap<String?, AutoCloseable?>()
    val closeables = LinkedHashSet<AutoCloseable?>()

    fun addCloseable(closeable: AutoCloseable) {
        // isClosed is volatile, so this check runs without the lock, and only the insertion is
        // synchronized.
        if (this.isClosed) {
            closeQuietly(closeable)
        } else {
            synchronized(this.lock) { this.closeables.add(closeable) }
        }
    }

    companion object {
        // Closes the resource if present; a failure is rethrown as RuntimeException.
        @JvmStatic
        fun closeQuietly(closeable: AutoCloseable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: java.lang.Exception) {
                    throw RuntimeException(e)
                }
            }
        }
    }
}
