package app.ui.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.o0_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Content of the devices screen's pull-to-refresh box: the device list. */
class DevicesRefreshContent(
    val listState: LazyListState,
    val devices: State<*>,
    val isRefreshing: State<*>,
    val forwarding: State<*>,
    val viewModel: DeviceViewModel,
) : Function3<BoxScope, Composer, Int, Unit> {

    override fun invoke(scope: BoxScope, composer: Composer, changed: Int) {
        // The body is skipped only when the masked changed bits equal 16, meaning nothing changed,
        // and the composer allows skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1842663051, changed, -1, "com.pritabex.app.ui.devices.DevicesScreen.<anonymous>.<anonymous>.<anonymous> (DevicesScreen.kt:392)")
            }
            val modifierFillMaxSize = Modifier.fillMaxSize()
            // The 112 dp bottom padding lets the last rows scroll up past the bottom edge of the
            // list.
            val contentPadding = PaddingValues(bottom = 112.dp)
            composer.startReplaceGroup(1377676446)
            // The list content is rebuilt when any of the three State objects or the view model
            // changes. listState is not a key because it goes to LazyColumn directly.
            val zChanged = composer.changed(devices) or composer.changed(isRefreshing) or composer.changed(forwarding) or composer.changedInstance(viewModel)
            var objRememberedValue = composer.rememberedValue()
            if (zChanged || objRememberedValue === Composer.Empty) {
                val listContent = o0_2(8, devices, isRefreshing, viewModel, forwarding)
                composer.updateRememberedValue(listContent)
                objRememberedValue = listContent
            }
            val content = objRememberedValue as Function1<*, *>
            composer.endReplaceGroup()
            LazyColumn(modifierFillMaxSize, listState, contentPadding, false, null, null, null, false, null, content, composer, 390, 504)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
