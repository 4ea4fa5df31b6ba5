package app.auth

import dagger.Lazy

/** Holds the storage backends for device keys, custody, trust, the journal and file approval. */
internal class SecurityServices(
    val deviceKeys: Lazy<*>,
    val custody: Lazy<*>,
    val trust: Lazy<*>,
    val journal: Lazy<*>,
    val fileApproval: Lazy<*>,
)
