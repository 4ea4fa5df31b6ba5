/*
 * Gathers stateless static helpers used across the app. These cover Parcel field readers that
 * share one size-header rule, serializer lookup and descriptor builders, Android input and
 * edge-effect compatibility calls, a Sentry gesture-target search, and app flows for folder setup,
 * contact key-set rekeying, notification routing and file checks. Every Parcel reader goes through
 * readSize, and each variable-length reader moves the position to the field's declared end so
 * later fields stay aligned. The Poly1305 tag uses readUnsignedInt and writeLongLE for its
 * little-endian byte work. The suspend flows take callbacks for side effects and diagnostics, and
 * they report failure as null or false.
 */
package app.join

import app.auth.Account
import app.contacts.Contact
import app.transfer.MobileNotificationRoute
import app.trust.ContactKeyCustodyLoadResult
import app.trust.CustodyState
import app.trust.ManualTransferCrypto
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.CreateFolderRequest
import com.pritabex.app.data.model.MeQuotaResponse
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.repository.RekeyAction
import com.pritabex.app.data.repository.RekeyPlanner
import io.sentry.android.core.SentryAndroidOptions
import kotlinx.serialization.KSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializerOrNull
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import androidx.emoji2.text.flatbuffer.MetadataList
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader
import mapping.toPublicKeySet
import protocol.ManualTransferProtocol
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.EdgeEffect
import android.widget.ScrollView
import androidx.core.view.ScrollingView
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayDeque
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.reflect.KClass
import kotlin.reflect.KType

abstract class AppHelpers {
    constructor()

    abstract fun count(): Int

    abstract fun isEnabled(): Boolean

    open fun isAvailable(): Boolean {
        throw NullPointerException()
    }

    companion object {
        const val DEFAULT_LIMIT = 0
        const val DEFAULT_MODE = 0
        const val DEFAULT_FLAGS = 0

        @JvmStatic
        fun findMissingArguments(
            source: Map<String, *>,
            isArgumentMissing: (String) -> Boolean
        ): ArrayList<String> {
            val arguments = LinkedHashMap<String, Any>()
            val iterator = source.entries.iterator()
            // With an empty source, the loop runs over an empty map, so the result is always an
            // empty list.
            if (!iterator.hasNext()) {
                val missing = ArrayList<String>()
                for (key in arguments.keys) {
                    if (isArgumentMissing(key)) {
                        missing.add(key)
                    }
                }
                return missing
            }
            // Only an empty map is accepted; any entry fails.
            if (iterator.next().value == null) {
                // A null first value raises NullPointerException. Any other first value raises
                // ClassCastException.
                throw NullPointerException()
            }
            throw ClassCastException()
        }

        @JvmStatic
        fun onPullEdge(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // From API 31 the platform call returns the pull distance it consumed. Older versions
            // make the legacy call and report the whole delta as consumed.
            if (Build.VERSION.SDK_INT >= 31) {
                return effect.onPullDistance(deltaDistance, displacement)
            }
            effect.onPull(deltaDistance, displacement)
            return deltaDistance
        }

        @JvmStatic
        fun parseEventRecord(rawSection: String?, rawType: String?, rawTarget: String?): MobileNotificationRoute? {
            // Null inputs become empty strings, which the blank check below then rejects.
            val section = rawSection?.trim() ?: ""
            val type = rawType?.trim() ?: ""
            val target = rawTarget?.trim() ?: ""
            // After trimming, the target must be 1 to 128 characters long.
            if (section.isBlank() || type.isBlank() || target.isBlank() || target.length > 128) {
                return null
            }
            // Any control character below space, or DEL, rejects the whole record; for example, a
            // target containing a tab or newline returns null.
            for (c in target) {
                if (c < ' ' || c == '\u007f') {
                    return null
                }
            }
            // Each known type is bound to exactly one section, and an unknown type returns null
            // from inside the when. For example, type "incoming_file" with section "clipboard"
            // fails the comparison below and yields null.
            val expectedSection = when (type) {
                "contact_clipboard_offer" -> "clipboard"
                "contact_file_offer" -> "files"
                "incoming_clip" -> "clipboard"
                "incoming_file" -> "files"
                "device_added" -> "devices"
                else -> return null
            }
            if (section != expectedSection) {
                return null
            }
            // The route is built with type first, then target, then section.
            return MobileNotificationRoute(type, target, section)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readMetadata(buffer: MappedByteBuffer): MetadataList {
            // The method works on a duplicate, so the caller's buffer position and byte order stay
            // untouched.
            val data = buffer.duplicate()
            data.order(ByteOrder.BIG_ENDIAN)
            (data as Buffer).position(data.position() + 4)
            // Four header bytes are skipped just above, then the table count is read as an
            // unsigned 16-bit value.
            val tableCount = data.short.toInt() and 0xffff
            // More than 100 tables is treated as unreadable input instead of being scanned.
            if (tableCount > 100) {
                throw IOException("Cannot read metadata.")
            }
            (data as Buffer).position(data.position() + 6)
            // -1 means no table was found. The directory entries begin after the six header bytes
            // skipped just above.
            var metaOffset = -1L
            // Each directory entry is 16 bytes: a tag, four skipped bytes, an unsigned 32-bit
            // offset and four more skipped bytes.
            for (i in 0 until tableCount) {
                val tag = data.int
                (data as Buffer).position(data.position() + 4)
                val offset = data.int.toLong() and 0xffffffffL
                (data as Buffer).position(data.position() + 4)
                // 'meta' table
                if (tag == 1835365473) {
                    metaOffset = offset
                    break
                }
            }
            // When no matching table was found, the method falls through to the final IOException.
            if (metaOffset != -1L) {
                // The move goes forward from the end of the scanned directory to the table offset,
                // which is treated as an absolute position in the buffer.
                val skip = (metaOffset - data.position()).toInt()
                (data as Buffer).position(data.position() + skip)
                (data as Buffer).position(data.position() + 12)
                // Twelve bytes of the table header are skipped just above, then the unsigned group
                // count is read.
                val groupCount = data.int.toLong() and 0xffffffffL
                var i = 0
                // Each group record is 12 bytes: a tag, an offset relative to the table start, and
                // a length that is read and ignored.
                while (i < groupCount) {
                    val tag = data.int
                    val offset = data.int.toLong() and 0xffffffffL
                    data.int
                    // 'Emji' or 'emji' group
                    if (tag != 1164798569 && tag != 1701669481) {
                        i++
                        continue
                    }
                    (data as Buffer).position((offset + metaOffset).toInt())
                    // The position was just set to the table offset plus the group offset, because
                    // group offsets are relative to the table.
                    val metadata = MetadataList()
                    // Everything from here on is read little-endian, unlike the big-endian
                    // directory above.
                    data.order(ByteOrder.LITTLE_ENDIAN)
                    // These reads use absolute indexes and do not move the position. The root lies
                    // at the stored offset from the current position. The int found at the root is
                    // subtracted from it to reach the location whose 16-bit value goes into c.
                    val rootOffset = data.getInt(data.position())
                    val root = data.position() + rootOffset
                    metadata.__assign(root, data)
                    return metadata
                }
            }
            // This line is reached when the table or a matching group is missing.
            throw IOException("Cannot read metadata.")
        }

        @JvmStatic
        fun readBoolean(parcel: Parcel, i: Int): Boolean {
            // The size header must announce exactly 4 bytes. Any nonzero int then reads as true.
            validateFieldSize(parcel, i, 4)
            return parcel.readInt() != 0
        }

        @JvmStatic
        fun readInt(parcel: Parcel, i: Int): Int {
            validateFieldSize(parcel, i, 4)
            return parcel.readInt()
        }

        @JvmStatic
        fun readSize(parcel: Parcel, i: Int): Int {
            // If the high 16 bits are all ones, the real size follows as a separate int; otherwise
            // the high half is the size. For example, header 0x00080004 gives 8 without further
            // reading, while 0xffff0004 reads the next int.
            if ((i and 0xffff.inv()) != -65536) {
                return (i shr 16) and 0xffff
            }
            return parcel.readInt()
        }


        @JvmStatic
        suspend fun syncContactKeySet(
            api: PritaBexApi,
            session: Account,
            expectedDomain: String,
            quota: MeQuotaResponse,
            freshCustody: suspend () -> Unit,
            prepareChallenge: (String, String) -> ContactKeyCustodyLoadResult,
            ensureKeySet: (String, String, Long, Long, Boolean) -> ContactKeyCustodyLoadResult,
            ensureRepairGeneration: (String, String) -> ContactKeyCustodyLoadResult
        ): Boolean {
            // The own key set is fetched first. On a failed response the error body is closed, but
            // the body is still checked below whatever the status.
            val ownResponse = api.getContactClipboardOwnKeySet(true, session)
            if (!ownResponse.isSuccessful) {
                ownResponse.errorBody()?.close()
            }
            // freshCustody runs after each network round trip and before each custody step, so it
            // is called several times per sync in a fixed order.
            freshCustody()
            val keySetResponse = ownResponse.body() ?: return false
            // Parse failures are swallowed and end the sync with false.
            val published = runCatching { keySetResponse.toPublicKeySet() }.getOrNull() ?: return false
            val participantId = ManualTransferProtocol.participantIdFor(session.id, quota, published.participantId)
            // The published set must belong to the expected relay domain and to the participant id
            // derived from the account and quota.
            if (published.relayDomain != expectedDomain || published.participantId != participantId) {
                return false
            }
            // From here on, custody may hold private key bytes. The finally block zeroes whatever
            // custody refers to when the method exits.
            var custody = prepareChallenge(expectedDomain, participantId)
            try {
                // The sync continues in two cases. In the first, custody is Ready, the server
                // reports rekey_required, and the published set hashes the same as the local set,
                // compared in constant time. In the second, custody is already RepairPrepared.
                val rekeyOfCurrent = custody.state == CustodyState.Ready && custody.localKeySet != null &&
                    keySetResponse.state == "rekey_required" &&
                    MessageDigest.isEqual(published.hash(), custody.localKeySet!!.publicKeySet.hash())
                if (!rekeyOfCurrent && custody.state != CustodyState.RepairPrepared) {
                    return false
                }
                // A Ready custody's private keys are zeroed before custody is replaced by the
                // newly prepared set, because the finally block only sees the latest custody.
                if (custody.state == CustodyState.Ready) {
                    custody.localKeySet?.let {
                        it.receivePrivatePkcs8.fill(0)
                        it.signingPrivatePkcs8.fill(0)
                    }
                    freshCustody()
                    custody = ensureKeySet(
                        expectedDomain,
                        participantId,
                        keySetResponse.directoryRevision,
                        keySetResponse.grantEpoch,
                        true
                    )
                }
                // Planning needs both a local key set and a repair intent; either one missing
                // returns false.
                val localKeySet = custody.localKeySet ?: return false
                val repairIntent = custody.repairIntent ?: return false
                val ownKeySet = localKeySet.publicKeySet
                val matchesCurrent = keySetResponse.state == "current" &&
                    MessageDigest.isEqual(published.hash(), ownKeySet.hash())
                // Only ActivatePrepared and PublishRekey continue. Every other planned action
                // returns false.
                val action = RekeyPlanner.plan(
                    keySetResponse.state,
                    keySetResponse.directoryRevision,
                    keySetResponse.grantEpoch,
                    matchesCurrent,
                    repairIntent
                )
                if (action == RekeyAction.ActivatePrepared) {
                    freshCustody()
                    // The keys in the activation result are zeroed here, because the finally block
                    // covers custody and not this separate result.
                    val activated = ensureRepairGeneration(expectedDomain, participantId)
                    activated.localKeySet?.let {
                        it.receivePrivatePkcs8.fill(0)
                        it.signingPrivatePkcs8.fill(0)
                    }
                    return activated.state == CustodyState.Ready
                }
                if (action != RekeyAction.PublishRekey) {
                    return false
                }
                freshCustody()
                // Public keys and the self-signature are sent as unpadded URL-safe Base64. The
                // server's directory revision and grant epoch are sent back unchanged.
                val request = ContactClipboardKeySetPutRequest(
                    ownKeySet.relayDomain,
                    ownKeySet.participantId,
                    ownKeySet.keySetId,
                    Base64.getUrlEncoder().withoutPadding().encodeToString(ownKeySet.receivePublicKey),
                    Base64.getUrlEncoder().withoutPadding().encodeToString(ownKeySet.signingPublicKey),
                    Base64.getUrlEncoder().withoutPadding().encodeToString(ownKeySet.selfSignature),
                    keySetResponse.directoryRevision,
                    keySetResponse.grantEpoch,
                    true
                )
                val putResponse = api.putContactClipboardOwnKeySet(request, session)
                if (!putResponse.isSuccessful) {
                    putResponse.errorBody()?.close()
                }
                freshCustody()
                val putBody = putResponse.body() ?: return false
                val stored = runCatching { putBody.toPublicKeySet() }.getOrNull() ?: return false
                // Activation happens only when the PUT succeeded and the stored set hashes the
                // same as the set just sent.
                if (putResponse.isSuccessful && MessageDigest.isEqual(stored.hash(), ownKeySet.hash())) {
                    val activated = ensureRepairGeneration(expectedDomain, participantId)
                    activated.localKeySet?.let {
                        it.receivePrivatePkcs8.fill(0)
                        it.signingPrivatePkcs8.fill(0)
                    }
                    return activated.state == CustodyState.Ready
                }
                return false
            } finally {
                // This runs on every exit, including exceptions thrown by API calls or callbacks,
                // so the private key bytes of the final custody are always overwritten with zeros.
                custody.localKeySet?.let {
                    it.receivePrivatePkcs8.fill(0)
                    it.signingPrivatePkcs8.fill(0)
                }
            }
        }

        @JvmStatic
        fun serializerForType(module: SerializersModule, type: KType): KSerializer<*> {
            // The serializer is requested with the strict flag, and only a null result reaches the
            // error below.
            val serializer = module.serializerOrNull(type)
            if (serializer != null) {
                return serializer
            }
            val kc = type.classifier as KClass<*>
            // Local and anonymous classes have no simple name, so a placeholder is shown instead.
            val simpleName = kc.simpleName ?: "<local class name not available>"
            val message = "Serializer for class '" + simpleName +
                "' is not found.\nPlease ensure that class is marked as '@Serializable' and that the serialization compiler plugin is applied.\n"
            throw SerializationException(message)
        }

        @JvmStatic
        fun serializersForArguments(
            module: SerializersModule,
            typeArguments: List<KType>,
            failOnMissing: Boolean
        ): ArrayList<KSerializer<*>>? {
            // Strict mode throws at the first missing serializer. Lenient mode returns null as
            // soon as one argument cannot be resolved, so callers never get a partial list.
            if (failOnMissing) {
                val serializers = ArrayList<KSerializer<*>>(typeArguments.size)
                for (type in typeArguments) {
                    serializers.add(serializerForType(module, type))
                }
                return serializers
            }
            val serializers = ArrayList<KSerializer<*>>(typeArguments.size)
            for (type in typeArguments) {
                val serializer = module.serializerOrNull(type) ?: return null
                serializers.add(serializer)
            }
            return serializers
        }

        @JvmStatic
        fun setSurroundingText(outAttrs: EditorInfo, text: CharSequence) {
            val sdk = Build.VERSION.SDK_INT
            // From API 30 the platform stores the surrounding text itself. Below that, the text
            // goes into extras.
            if (sdk >= 30) {
                outAttrs.setInitialSurroundingSubText(text, 0)
                return
            }
            if (sdk >= 30) {
                outAttrs.setInitialSurroundingSubText(text, 0)
                return
            }
            val initialStart = outAttrs.initialSelStart
            val initialEnd = outAttrs.initialSelEnd
            // The selection is ordered so that selStart <= selEnd, even when the editor reported
            // it reversed.
            val selStart = if (initialStart > initialEnd) initialEnd else initialStart
            val selEnd = if (initialStart <= initialEnd) initialEnd else initialStart
            val length = text.length
            // A selection outside the text stores null text with a 0..0 selection.
            if (selStart < 0 || selEnd > length) {
                putSurroundingText(outAttrs, null, 0, 0)
                return
            }
            // Password input variations never expose their text.
            val variation = outAttrs.inputType and 0xfff
            if (variation == 129 || variation == 225 || variation == 18) {
                putSurroundingText(outAttrs, null, 0, 0)
                return
            }
            // Text of up to 2048 characters is passed whole, with the original selection.
            if (length <= 2048) {
                putSurroundingText(outAttrs, text, selStart, selEnd)
                return
            }
            val selLength = selEnd - selStart
            // A selection longer than 1024 characters is left out of the excerpt, and only the
            // text before and after it is kept.
            val keptSelLength = if (selLength > 1024) 0 else selLength
            val textAfter = text.length - selEnd
            val budget = 2048 - keptSelLength
            // Up to 80% of the remaining budget goes to text before the selection, and the rest to
            // text after it. For example, length 5000 with selection 3000..3010 gives budget 2038,
            // afterLength min(1990, 408) = 408, beforeLength 1630 and subStart 1370. The result is
            // a 2048-character excerpt with selection 1630..1640.
            var afterLength = Math.min(textAfter, budget - Math.min(selStart, (budget * 0.8).toInt()))
            var beforeLength = Math.min(selStart, budget - afterLength)
            var subStart = selStart - beforeLength
            // One character is trimmed at either edge when needed, so a surrogate pair is never
            // split.
            if (Character.isLowSurrogate(text[subStart])) {
                subStart++
                beforeLength--
            }
            if (Character.isHighSurrogate(text[selEnd + afterLength - 1])) {
                afterLength--
            }
            val newSelEnd = beforeLength + keptSelLength
            val subLength = newSelEnd + afterLength
            // When the selection was dropped, the before and after parts are joined, and the
            // reported selection collapses to a caret at beforeLength.
            val surrounding = if (keptSelLength != selLength) {
                TextUtils.concat(
                    text.subSequence(subStart, subStart + beforeLength),
                    text.subSequence(selEnd, afterLength + selEnd)
                )
            } else {
                text.subSequence(subStart, subLength + subStart)
            }
            putSurroundingText(outAttrs, surrounding, beforeLength, newSelEnd)
        }

        @JvmStatic
        fun putSurroundingText(
            outAttrs: EditorInfo,
            text: CharSequence?,
            selStart: Int,
            selEnd: Int
        ) {
            // Extras can be null on a fresh EditorInfo, so a Bundle is created first.
            if (outAttrs.extras == null) {
                outAttrs.extras = Bundle()
            }
            // The text is copied into a new SpannableStringBuilder. A null text stores null under
            // the key.
            val surrounding = if (text != null) SpannableStringBuilder(text) else null
            outAttrs.extras.putCharSequence(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
                surrounding
            )
            // selStart is stored under the selection head key and selEnd under the end key.
            outAttrs.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selStart)
            outAttrs.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selEnd)
        }

        @JvmStatic
        fun skipField(parcel: Parcel, i: Int) {
            // Skipping relies only on the size from the header, so it works for any field type.
            val size = readSize(parcel, i)
            parcel.setDataPosition(parcel.dataPosition() + size)
        }

        @JvmStatic
        fun writeLongLE(value: Long, bytes: ByteArray, offset: Int) {
            // Only the low 32 bits are written, least significant byte first. For example,
            // 0x0A0B0C0D fills four bytes with 0D, 0C, 0B, 0A.
            var remaining = value
            var i = 0
            while (i < 4) {
                bytes[offset + i] = (remaining and 0xffL).toByte()
                i++
                remaining = remaining shr 8
            }
        }

        @JvmStatic
        fun readObjectHeader(parcel: Parcel): Int {
            // The header int holds both the tag in its low 16 bits and the size. The size is read
            // first, so an extended size consumes another int before start is taken.
            val header = parcel.readInt()
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if ((header and 0xffff) != 0x4f45) {
                throw SafeParcelReader.ParseException(
                    "Expected object header. Got 0x" + Integer.toHexString(header),
                    parcel
                )
            }
            val end = size + start
            // end < start catches int overflow from a huge size, and the end must also fit inside
            // the parcel's data. checkFullyRead compares a position against such an end value.
            if (end < start || end > parcel.dataSize()) {
                throw SafeParcelReader.ParseException("Size read is invalid start=$start end=$end", parcel)
            }
            return end
        }

        @JvmStatic
        fun validateFieldSize(parcel: Parcel, i: Int, i1: Int) {
            // Fixed-width fields must declare exactly i1 bytes. For example, readInt passes 4, so
            // a header announcing 8 bytes throws.
            val size = readSize(parcel, i)
            if (size != i1) {
                val hex = Integer.toHexString(size)
                val message = "Expected size $i1 got $size (0x$hex)"
                throw SafeParcelReader.ParseException(message, parcel)
            }
        }

        @JvmStatic
        fun copyKeySet(set: ContactClipboardPublicKeySet): ContactClipboardPublicKeySet {
            // copy() alone would keep the same array references, so each byte array is cloned to
            // make the result independent of the source.
            val receivePublicKey = set.receivePublicKey.copyOf()
            val signingPublicKey = set.signingPublicKey.copyOf()
            val selfSignature = set.selfSignature.copyOf()
            return set.copy(
                receivePublicKey = receivePublicKey,
                signingPublicKey = signingPublicKey,
                selfSignature = selfSignature
            )
        }

        @JvmStatic
        fun buildClassDescriptor(
            serialName: String,
            vararg typeParameters: SerialDescriptor,
            builderAction: ClassSerialDescriptorBuilder.() -> Unit
        ): SerialDescriptor {
            // Blank names are rejected before the builder lambda runs.
            if (serialName.isBlank()) {
                throw IllegalArgumentException("Blank serial names are prohibited")
            }
            return buildClassSerialDescriptor(serialName, *typeParameters, builderAction = builderAction)
        }

        @JvmStatic
        @OptIn(InternalSerializationApi::class)
        fun buildDescriptor(
            serialName: String,
            kind: SerialKind,
            vararg typeParameters: SerialDescriptor,
            builder: ClassSerialDescriptorBuilder.() -> Unit
        ): SerialDescriptor {
            if (serialName.isBlank()) {
                throw IllegalArgumentException("Blank serial names are prohibited")
            }
            // The CLASS kind is refused here, and buildClassDescriptor handles that case.
            if (kind == StructureKind.CLASS) {
                throw IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead")
            }
            return buildSerialDescriptor(serialName, kind, *typeParameters, builder = builder)
        }

        @JvmStatic
        suspend fun checkJoinRequestConflict(
            grant: PreparedContactDeviceGrant,
            joinRequests: List<PendingJoinRequest>,
            hasJoinRequestState: suspend (String) -> Int,
            clearJoinRequestState: () -> Unit
        ): Boolean {
            // Requests are matched by fingerprint, never by comparing raw ids.
            val transferKeyFingerprint = ManualTransferCrypto.fingerprint(grant.grant.joinRequestId)
            val pending = joinRequests.any { request ->
                ManualTransferCrypto.fingerprint(request.joinRequestId) == transferKeyFingerprint
            }
            if (pending) return false
            // Any status other than 404 from the state lookup returns false, whether it is a
            // success or another error.
            if (hasJoinRequestState(transferKeyFingerprint) != 404) return false
            // State is cleared only after both checks pass, so a true result always means the
            // clear ran.
            clearJoinRequestState()
            return true
        }

        @JvmStatic
        fun poly1305Mac(key: ByteArray, message: ByteArray): ByteArray {
            // This computes the Poly1305 one-time authenticator. The first 16 key bytes form r and
            // the last 16 form s, and the tag is the accumulated polynomial mod 2^130-5 plus s,
            // truncated to 128 bits.
            require(key.size == 32) { "The key length in bytes must be 32." }
            // r is split into five 26-bit limbs. The masks also apply the standard clamping that
            // clears fixed bits of r.
            val r0 = readUnsignedInt(key, 0) and 0x03FF_FFFFL
            val r1 = (readUnsignedInt(key, 3) shr 2) and 0x03FF_FF03L
            val r2 = (readUnsignedInt(key, 6) shr 4) and 0x03FF_C0FFL
            val r3 = (readUnsignedInt(key, 9) shr 6) and 0x03F0_3FFFL
            val r4 = (readUnsignedInt(key, 12) shr 8) and 0x000F_FFFFL
            // Since 2^130 is congruent to 5 mod p, products that overflow past limb 4 are folded
            // back multiplied by 5, so these multiples are precomputed.
            val s1 = r1 * 5
            val s2 = r2 * 5
            val s3 = r3 * 5
            val s4 = r4 * 5
            val block = ByteArray(17)
            var h0 = 0L
            var h1 = 0L
            var h2 = 0L
            var h3 = 0L
            var h4 = 0L
            var offset = 0
            while (offset < message.size) {
                // Each chunk is at most 16 bytes, followed by a 0x01 byte, and a short last chunk
                // is zero-padded. For example, a 20-byte message gives one full block, then a
                // 4-byte block with 0x01 at index 4.
                val blockLen = minOf(16, message.size - offset)
                message.copyInto(block, 0, offset, offset + blockLen)
                block[blockLen] = 0x01
                if (blockLen != 16) {
                    block.fill(0, blockLen + 1, 17)
                }
                h0 += readUnsignedInt(block, 0) and 0x03FF_FFFFL
                h1 += (readUnsignedInt(block, 3) shr 2) and 0x03FF_FFFFL
                h2 += (readUnsignedInt(block, 6) shr 4) and 0x03FF_FFFFL
                h3 += (readUnsignedInt(block, 9) shr 6) and 0x03FF_FFFFL
                // For a full block, block[16] holds the 0x01 pad and adds 2^128. For a short block
                // that byte is zero, because the pad sits inside the lower bytes.
                h4 += ((readUnsignedInt(block, 12) shr 8) and 0x03FF_FFFFL) or ((block[16].toLong() and 0xFFL) shl 24)

                // h is multiplied by r modulo p limb by limb, and 26-bit carries move between
                // limbs along the way.
                val d0 = h0 * r0 + h1 * s4 + h2 * s3 + h3 * s2 + h4 * s1
                val d1 = h0 * r1 + h1 * r0 + h2 * s4 + h3 * s3 + h4 * s2 + (d0 shr 26)
                val d2 = h0 * r2 + h1 * r1 + h2 * r0 + h3 * s4 + h4 * s3 + (d1 shr 26)
                val d3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * s4 + (d2 shr 26)
                val d4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0 + (d3 shr 26)

                h0 = d0 and 0x03FF_FFFFL
                h1 = d1 and 0x03FF_FFFFL
                h2 = d2 and 0x03FF_FFFFL
                h3 = d3 and 0x03FF_FFFFL
                // A carry out of limb 4 is worth 2^130, so it re-enters limb 0 multiplied by 5.
                val carry = d4 shr 26
                h4 = d4 and 0x03FF_FFFFL
                h0 += carry * 5
                h1 += h0 shr 26
                h0 = h0 and 0x03FF_FFFFL
                offset += 16
            }

            // Carries are propagated fully so every limb is below 2^26 before the final
            // comparison.
            var carry = h1 shr 26
            h1 = h1 and 0x03FF_FFFFL
            h2 += carry
            carry = h2 shr 26
            h2 = h2 and 0x03FF_FFFFL
            h3 += carry
            carry = h3 shr 26
            h3 = h3 and 0x03FF_FFFFL
            h4 += carry
            carry = h4 shr 26
            h4 = h4 and 0x03FF_FFFFL
            h0 += carry * 5
            carry = h0 shr 26
            h0 = h0 and 0x03FF_FFFFL
            h1 += carry

            // g = h + 5 - 2^130. If g is non-negative, h is at least p and g is the reduced value.
            var g0 = h0 + 5
            carry = g0 shr 26
            g0 = g0 and 0x03FF_FFFFL
            var g1 = h1 + carry
            carry = g1 shr 26
            g1 = g1 and 0x03FF_FFFFL
            var g2 = h2 + carry
            carry = g2 shr 26
            g2 = g2 and 0x03FF_FFFFL
            var g3 = h3 + carry
            carry = g3 shr 26
            g3 = g3 and 0x03FF_FFFFL
            val g4 = h4 + carry - (1L shl 26)

            // select is all ones when g4 is non-negative and zero otherwise. Bit masks then pick g
            // or h without a branch.
            val select = (g4 shr 63).inv()
            h0 = (h0 and select.inv()) or (g0 and select)
            h1 = (h1 and select.inv()) or (g1 and select)
            h2 = (h2 and select.inv()) or (g2 and select)
            h3 = (h3 and select.inv()) or (g3 and select)
            h4 = (h4 and select.inv()) or (g4 and select)

            // The five 26-bit limbs are repacked into four 32-bit words, and bits at 2^128 and
            // above are dropped.
            val r0Final = h0 or (h1 shl 26)
            val r1Final = (h1 shr 6) or (h2 shl 20)
            val r2Final = (h2 shr 12) or (h3 shl 14)
            val r3Final = (h3 shr 18) or (h4 shl 8)

            // s is added with carries between the 32-bit words. The final carry is discarded, so
            // the sum is taken mod 2^128.
            val f0 = (r0Final and 0xFFFF_FFFFL) + readUnsignedInt(key, 16)
            val f1 = (r1Final and 0xFFFF_FFFFL) + readUnsignedInt(key, 20) + (f0 shr 32)
            val f2 = (r2Final and 0xFFFF_FFFFL) + readUnsignedInt(key, 24) + (f1 shr 32)
            val f3 = (r3Final and 0xFFFF_FFFFL) + readUnsignedInt(key, 28) + (f2 shr 32)

            val tag = ByteArray(16)
            writeLongLE(f0 and 0xFFFF_FFFFL, tag, 0)
            writeLongLE(f1 and 0xFFFF_FFFFL, tag, 4)
            writeLongLE(f2 and 0xFFFF_FFFFL, tag, 8)
            writeLongLE(f3 and 0xFFFF_FFFFL, tag, 12)
            return tag
        }

        @JvmStatic
        fun readBundle(parcel: Parcel, i: Int): Bundle? {
            // A size of 0 marks a null field. Otherwise the position is forced to start + size
            // after reading, so the next field begins correctly even if the reader consumed a
            // different number of bytes.
            val size = readSize(parcel, i)
            val start = parcel.dataPosition()
            if (size == 0) return null
            val result = parcel.readBundle()
            parcel.setDataPosition(start + size)
            return result
        }

        @JvmStatic
        fun <T : Parcelable?> readParcelable(parcel: Parcel, i: Int, creator: Parcelable.Creator<T>): T? {
            val size = readSize(parcel, i)
            // The same null rule and realignment as readBundle apply here, for an object built by
            // the creator.
            val end = parcel.dataPosition()
            if (size == 0) return null
            val result = creator.createFromParcel(parcel)
            parcel.setDataPosition(end + size)
            return result
        }

        @JvmStatic
        fun readString(parcel: Parcel, i: Int): String? {
            val size = readSize(parcel, i)
            // The same size-0 null rule and end-of-field realignment as readBundle apply here.
            val start = parcel.dataPosition()
            if (size == 0) return null
            val result = parcel.readString()
            parcel.setDataPosition(start + size)
            return result
        }

        @JvmStatic
        fun <T> readTypedArray(parcel: Parcel, i: Int, creator: Parcelable.Creator<T?>): Array<T?>? {
            val size = readSize(parcel, i)
            // The same size-0 null rule and realignment apply; the array is read with the given
            // creator.
            val pos = parcel.dataPosition()
            if (size == 0) return null
            val result = parcel.createTypedArray(creator)
            parcel.setDataPosition(pos + size)
            return result
        }

        @JvmStatic
        fun logDebug(o: Any?, tag: String, format: String) {
            // Tags are prefixed with "TRuntime.", and the format string is only applied when debug
            // logging is enabled for that tag.
            val fullTag = "TRuntime.$tag"
            if (Log.isLoggable(fullTag, Log.DEBUG)) {
                Log.d(fullTag, String.format(format, o))
            }
        }

        @JvmStatic
        fun logError(tag: String, message: String, t : Exception) : Unit {
            // Error output also depends on the loggable level of the prefixed tag.
            val isLoggable = Log.isLoggable("TRuntime.$tag", Log.ERROR)
            if(isLoggable) {
                Log.e("TRuntime.$tag", message, t)
            }
        }

        @JvmStatic
        fun isTerminalLinkFailure(statusCode: Int, body: String?): Boolean {
            // A 401 status is always terminal. Any other status is terminal only when the JSON
            // body names one of these reasons.
            if (statusCode != 401) {
                val terminalReasons = setOf("device_limit", "device_limit_reached", "link_expired", "too_many_attempts")
                val reason = try {
                    // reasonCode takes precedence over error. A missing or non-JSON body yields
                    // null, which is not in the set. For example, 403 with
                    // {"error":"link_expired"} returns true, while 500 with an empty body returns
                    // false.
                    val json = JsonParser.parseString(body ?: "").asJsonObject
                    json.get("reasonCode")?.asString ?: json.get("error")?.asString
                } catch (e: Exception) {
                    null
                }
                if (reason !in terminalReasons) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun checkFullyRead(parcel: Parcel, i: Int) {
            // The position must equal the end exactly, so reading too few or too many bytes both
            // throw.
            if (parcel.dataPosition() != i) {
                throw SafeParcelReader.ParseException("Overread allowed size end=$i", parcel)
            }
        }

        /**
         * An empty hidden set returns the input list itself rather than a copy.
         */
        @JvmStatic
        fun filterContacts(contacts: List<Contact>, hiddenIds: Set<String>): List<Contact> =
            if (hiddenIds.isEmpty()) contacts else contacts.filterNot { it.id in hiddenIds }

        @JvmStatic
        fun getEdgeDistance(effect: EdgeEffect): Float {
            // Below API 31 no distance is tracked, and 0 is reported.
            if (Build.VERSION.SDK_INT >= 31) {
                return effect.distance
            }
            return 0f
        }

        /**
         * The application context is used when present, otherwise the given context. Mode 0 opens
         * the preferences as private.
         */
        @JvmStatic
        fun getPushPreferences(context: Context): SharedPreferences =
            (context.applicationContext ?: context).getSharedPreferences("com.google.firebase.messaging", 0)

        @JvmStatic
        fun getViewName(view: View): String? {
            val id = view.id
            // Skip missing ids and generated ids without a package part.
            if (id != -1 && ((id and 0xffffff.inv()) != 0 || (id and 0xffffff) == 0)) {
                // When the view's context has no resources, the name is an empty string. That is
                // non-null, so findGestureTarget still accepts the view.
                val resources = view.context.resources ?: return ""
                return try {
                    // An id with no entry in the resources returns null instead of throwing.
                    resources.getResourceEntryName(id)
                } catch (e: Resources.NotFoundException) {
                    null
                }
            }
            return null
        }

        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256Hex(file: File): String {
            // use closes the stream even when reading or hashing throws.
            file.inputStream().use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
                // Each byte becomes two lowercase hex digits, giving a 64-character string.
                return digest.digest().joinToString("") { "%02x".format(it) }
            }
        }

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun verifyOrDelete(file: File, expectedSize: Long, expectedSha256: String): Boolean {
            // A missing file returns false, and nothing is deleted.
            if (!file.exists()) return false
            val verified = try {
                // The size check short-circuits, so a file of the wrong length is rejected without
                // hashing. An IOException counts as a mismatch.
                file.length() == expectedSize && sha256Hex(file) == expectedSha256
            } catch (e: IOException) {
                false
            }
            // Any failed check deletes the file, so only verified files stay on disk.
            if (!verified) file.delete()
            return verified
        }

        /**
         * Four bytes are read little-endian as an unsigned value, so results range from 0 to
         * 2^32-1. For example, bytes FF 00 00 80 give 2147483903.
         */
        @JvmStatic
        fun readUnsignedInt(bytes: ByteArray, offset: Int): Long =
            (bytes[offset].toUByte().toInt() or
                (bytes[offset + 1].toUByte().toInt() shl 8) or
                (bytes[offset + 2].toUByte().toInt() shl 16) or
                (bytes[offset + 3].toUByte().toInt() shl 24)).toUInt().toLong()
    }
}
