/*
 * Implements three Compose lambdas behind one four-argument function, chosen by mode: two item
 * bodies for a lazy list of remote devices and one navigation destination that shows the files
 * screen. In the list modes subject is the device list and extra a click callback taking a device,
 * while the arguments are the item scope, index, composer and changed flags. Each item remembers a
 * DeviceCallbackAction, rebuilt only when the callback or the device changes, and passes it to
 * RemoteFilesUi.deviceRow; mode 1 passes null instead for offline or revoked devices.
 */
@file:OptIn(InternalComposeApi::class)

package app.ui.remotefiles

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.navigation.BackStackEntry
import app.transfer.MobileNotificationRoute
import app.ui.files.FilesScreen
import com.pritabex.app.data.model.RemoteDeviceInfo

/**
 * Mode 0: device list item that is always clickable.
 * Mode 1: device list item that is clickable only while the device is online and not revoked.
 * Other modes: the files destination of the main navigation host.
 */
public class RemoteFilesLambda(
    public val mode: Int,
    public val subject: Any?,
    public val extra: Any?,
) : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        if (mode == 0) {
            val scope = p1 as LazyItemScope
            val index = (p2 as Number).toInt()
            val composer = p3 as Composer
            val changed = (p4 as Number).toInt()
            val onDeviceClick = extra as Function1<*, *>
            var dirty = changed
            // Bits under mask 6 carry the scope's state; when both are 0 the caller did not know
            // it, so the composer compares it: 4 means changed, 2 unchanged.
            if (changed and 6 == 0) {
                dirty = (if (composer.changed(scope)) 4 else 2) or changed
            }
            // Same for the index under mask 0x30: 32 means changed, 16 unchanged.
            if (changed and 0x30 == 0) {
                dirty = dirty or (if (composer.changed(index)) 32 else 16)
            }
            // Mask 0x93 reads bit 0 and one bit from each slot; 146 (2+16+128) means nothing
            // reported a change, while a changed scope gives 4+16+128 = 148, which masks to 144,
            // so the body runs.
            if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                }
                // subject must be a list of RemoteDeviceInfo; an index past its end throws here.
                val info = (subject as List<*>)[index] as RemoteDeviceInfo
                composer.startReplaceGroup(-1221247431)
                composer.startReplaceGroup(514795396)
                // Non-short-circuit or, so both changed calls run on every pass; each reads a
                // composer slot, and skipping one would misalign later reads.
                val invalid = composer.changed(onDeviceClick) or composer.changed(info)
                var remembered = composer.rememberedValue()
                // Composer.Empty means no value is stored yet, as on first composition.
                if (invalid || remembered === Composer.Empty) {
                    remembered = DeviceCallbackAction(onDeviceClick, info, 0)
                    composer.updateRememberedValue(remembered)
                }
                val onClick = remembered as () -> Unit
                composer.endReplaceGroup()
                // Changed flags of 0 leave deviceRow to compare its own arguments.
                RemoteFilesUi.deviceRow(info, onClick, composer, 0)
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Nothing changed, so the item's earlier output is kept.
                composer.skipToGroupEnd()
            }
            return Unit
        }
        if (mode == 1) {
            val scope = p1 as LazyItemScope
            val index = (p2 as Number).toInt()
            val composer = p3 as Composer
            val changed = (p4 as Number).toInt()
            val onDeviceClick = extra as Function1<*, *>
            var dirty = changed
            if (changed and 6 == 0) {
                dirty = (if (composer.changed(scope)) 4 else 2) or changed
            }
            if (changed and 0x30 == 0) {
                dirty = dirty or (if (composer.changed(index)) 32 else 16)
            }
            if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                }
                val info = (subject as List<*>)[index] as RemoteDeviceInfo
                composer.startReplaceGroup(-1220671575)
                composer.startReplaceGroup(514815226)
                var onClick: (() -> Unit)? = null
                // Only reachable devices get a click action
                if (info.isOnline && !info.isRevoked) {
                    // This group exists only for reachable devices, so the remembered action's
                    // slot is present only while the device is online and not revoked.
                    composer.startReplaceGroup(514816548)
                    val invalid = composer.changed(onDeviceClick) or composer.changed(info)
                    var remembered = composer.rememberedValue()
                    if (invalid || remembered === Composer.Empty) {
                        remembered = DeviceCallbackAction(onDeviceClick, info, 1)
                        composer.updateRememberedValue(remembered)
                    }
                    onClick = remembered as () -> Unit
                    composer.endReplaceGroup()
                }
                composer.endReplaceGroup()
                RemoteFilesUi.deviceRow(info, onClick, composer, 0)
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            return Unit
        }
        // Navigation destination: subject is the host's notification route, null when none, and extra a
        // FilesScreenState. The scope and back stack entry are not read.
        val scope = p1 as AnimatedContentScope
        val backStackEntry = p2 as BackStackEntry
        val composer = p3 as Composer
        val changed = (p4 as Number).toInt()
        if (isTraceInProgress()) {
            traceEventStart(-1841545563, changed, -1, "com.pritabex.app.MainNavHost.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:781)")
        }
        // extra is passed on uncast; the first argument is null and the changed flags are 0.
        FilesScreen.filesScreen(null, subject as MobileNotificationRoute?, extra, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        return Unit
    }
}
