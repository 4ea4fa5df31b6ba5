package com.pritabex.app.data.repository

import app.auth.EncryptedSessionStore
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.flow.StateFlow

// InboxSyncAction reaches the device repository's store and forwarding set by these names.
val DeviceRepository.sessionStore: EncryptedSessionStore get() = tokenStore
val DeviceRepository.selectedIdsView: StateFlow<Set<String>> get() = selectedDeviceIds

/** Runs [task] under the store's lock, as [EncryptedSessionStore.execute] does, and gives its result. */
fun EncryptedSessionStore.submit(task: Function0<Any?>): Any? = runLocked { task.invoke() }
