package app.auth

import app.storage.StorageBackend

/** Holds the storage backends for device keys, custody, trust, the journal and file approval. */
internal class SecurityServices(
    val deviceKeys: StorageBackend,
    val custody: StorageBackend,
    val trust: StorageBackend,
    val journal: StorageBackend,
    val fileApproval: StorageBackend,
)
