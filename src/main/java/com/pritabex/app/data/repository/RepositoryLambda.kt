/*
 * Packs many small one-argument functions into one class. invoke casts its argument to the type
 * that the selector's branch expects, then returns a field, a formatted string, a serializer, a
 * rebuilt object or Unit. An argument of the wrong type throws ClassCastException. Any selector
 * outside 0 to 28 runs the same body as 27.
 */
@file:OptIn(InternalSerializationApi::class)

package com.pritabex.app.data.repository

import android.content.Context
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.testTagsAsResourceId
import kotlinx.serialization.builtins.nullable
import app.clipboard.ClipboardUiState
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardRecentEvent
import app.ui.files.ShareLinkPickerEpisode
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.serializerOrNull
import app.auth.Account
import app.transfer.ShareQueueDispatcher
import app.trust.DeviceGrantStore
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import kotlin.reflect.KClass

/**
 * Single-argument function whose body is picked by [selector].
 */
class RepositoryLambda(val selector: Int) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (selector) {
        0 -> (p1 as DeviceGrantStore).readGrant()
        1 -> ((p1 as DeviceGrantStore)).readGrant()
        // The 0xff mask maps a negative byte into 0..255, so byte -1 prints as "FF" and not as the
        // sign-extended "FFFFFFFF".
        2 -> "%02X".format((p1 as Byte).toInt() and 0xff)
        3 -> {
                val file = p1 as File
                // Accepts only directories, and rejects any directory whose name begins with
                // ".pending-"; plain files are always rejected.
                file.isDirectory && !file.name.startsWith(".pending-")
            }
        4 -> (p1 as ChunkMetadata).importId
        5 -> "%02x".format((p1 as Byte).toInt() and 0xff)
        // The Byte is formatted without a mask, and Formatter treats a negative Byte as unsigned
        // 8-bit, so -1 still gives "ff".
        6 -> "%02x".format(p1 as Byte)
        7 -> "%02x".format(p1 as Byte)
        8 -> { p1 as Int
                Unit }
        9 -> "%02X".format((p1 as Byte).toInt() and 0xff)
        // Cancels the manual-transfer queue (ShareQueueDispatcher.cancel).
        10 -> (p1 as ShareQueueDispatcher).cancel()
        11 -> (p1 as CachedDevice).deviceId
        12 -> { val s = p1 as String
                "${s.length}:$s" }
        13 -> "%02x".format((p1 as Byte).toInt() and 0xff)
        14 -> { val kc = p1 as KClass<*>
                // Uses the class's own serializer if one exists. An interface without one falls
                // back to PolymorphicSerializer, and any other class yields null.
                kc.serializerOrNull() ?: if (kc.java.isInterface) PolymorphicSerializer(kc) else null }
        15 -> { val kc = p1 as KClass<*>
                val serializer = kc.serializerOrNull() ?: if (kc.java.isInterface) PolymorphicSerializer(kc) else null
                if (serializer != null) serializer.nullable else null }
        16 -> (p1 as ClipboardRecentEvent).id
        17 -> p1 as ClipboardUiState
        18 -> p1 as ClipboardUiState
        19 -> { p1 as Int
                Unit }
        20 -> { (p1 as SemanticsPropertyReceiver).selectableGroup()
                Unit }
        21 -> { p1 as String
                Unit }
        22 -> { (p1 as SemanticsPropertyReceiver).liveRegion = LiveRegionMode.Polite
                Unit }
        23 -> { p1 as ClassSerialDescriptorBuilder
                Unit }
        24 -> { p1 as ClassSerialDescriptorBuilder
                Unit }
        25 -> (p1 as CachedDevice).deviceId
        26 -> p1 as UUID
        27 -> { (p1 as SemanticsPropertyReceiver).testTagsAsResourceId = true
                Unit }
        28 -> { val saved = p1 as List<*>
                // Rebuilds a ShareLinkPickerEpisode from a six-item list: items 0 to 3 form the
                // Account, and items 4 and 5 are the Long and String fields. A list of another
                // size gives null, and so does any cast or constructor failure that runCatching
                // catches.
                if (saved.size == 6) runCatching<ShareLinkPickerEpisode> { ShareLinkPickerEpisode(Account(saved[0] as String, saved[1] as String, saved[2] as Long, saved[3] as String), saved[4] as Long, saved[5] as String) }.getOrNull() else null }
        else -> { (p1 as SemanticsPropertyReceiver).testTagsAsResourceId = true
                Unit }
    }
}
