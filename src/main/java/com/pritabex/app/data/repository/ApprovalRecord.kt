package com.pritabex.app.data.repository

/** One own-file approval as stored: DeferredTask writes it under [storageKey], TaskAction case 20 removes it. */
class ApprovalRecord(val storageKey: String) {
    val key: String get() = storageKey
}

/** The approval store's write failure: the unchecked message exception DeferredTask throws for it. */
typealias ApprovalStorageException = IllegalStateMessageException

/** TaskAction's cases 10 and 13 name the device repository this way. */
typealias BatchViewModel = DeviceRepository
