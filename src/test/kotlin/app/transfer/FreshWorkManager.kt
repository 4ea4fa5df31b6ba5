package app.transfer

import android.content.Context
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl

/**
 * Starts WorkManager for this test's application. WorkManagerImpl keeps the last instance (with its
 * database in an earlier test's data dir) in statics that outlive a Robolectric test.
 */
fun initializeFreshWorkManager(context: Context, configuration: Configuration = Configuration.Builder().build()) {
    listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
    WorkManager.initialize(context, configuration)
}

/** FileProvider keeps the roots it read in a static cache, which would still name an earlier test's data directory. */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
