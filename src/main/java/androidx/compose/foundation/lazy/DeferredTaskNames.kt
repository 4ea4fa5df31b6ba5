package androidx.compose.foundation.lazy

import android.content.Context
import android.net.Uri
import app.auth.AuthSessionSnapshot
import app.auth.StagedClipboardImage
import app.clipboard.OwnedClipboardItem
import app.contacts.Contact
import com.pritabex.app.data.db.CachedDeviceDao
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.DeviceRepository

// Names DeferredTask's app cases call, joined to the built members that do their work.

/** The session the device list was last refreshed for (kind 4). */
internal val DeviceRepository.session: AuthSessionSnapshot? get() = activeSession

/** The published device list (kind 4). */
internal val DeviceRepository.folderIds get() = devicesState

/** The cached device table (kind 4). */
internal val DeviceRepository.cachedDeviceDao: CachedDeviceDao get() = deviceDao

/** False when there is no snapshot to compare with (kind 4). */
internal fun AuthSessionSnapshot.sameCredentials(other: AuthSessionSnapshot?): Boolean = other != null && sameCredentials(other)

/** The clipboard event of an owned item (kind 21). */
internal val OwnedClipboardItem.event: ClipboardRecentEvent get() = item

/** The contact whose nickname the default kind sets. */
internal val Contact.deviceId: String get() = id

/** Releases the staged image (kinds 21-23). */
internal fun StagedClipboardImage.a() = release()

/** The staged image's content URI (kind 23). */
internal fun StagedClipboardImage.c(context: Context): Uri = uri(context)
