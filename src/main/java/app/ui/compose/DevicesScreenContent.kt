package app.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.transfer.DeferredAction
import app.trust.CaseFunction0
import app.ui.components.PritaBexHeaderScrollEdgeDivider
import app.ui.components.PritaBexScreenHeader
import app.ui.theme.Spacing
import app.util.ComposeNodeOps
import com.pritabex.app.R
import com.pritabex.app.data.model.PendingJoinRequest

/** Body of the devices screen scaffold: header, first pending join request and the refreshable device list. */
class DevicesScreenContent(
    val viewModel: DeviceViewModel,
    val pendingRequests: State<*>,
    val selectedRequest: MutableState<*>,
    val isRefreshing: State<*>,
    val devices: State<*>,
    val forwarding: State<*>,
) : Function3<PaddingValues, Composer, Int, Unit> {

    override fun invoke(padding: PaddingValues, composer: Composer, changed: Int) {
        var dirty = changed
        // When the change state of padding is unknown, the composer is asked: 4 means changed, 2
        // means unchanged.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(padding)) 4 else 2
        }
        // The body is skipped only when padding is unchanged and the composer allows skipping.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1684798651, dirty, -1, "com.pritabex.app.ui.devices.DevicesScreen.<anonymous> (DevicesScreen.kt:361)")
            }
            val modifierTestTag = Modifier.fillMaxSize().padding(padding).testTag("screen_devices")
            // Column layout node, emitted directly on the composer
            val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
            val localMap = composer.currentCompositionLocalMap
            val materializedModifier = composer.materializeModifier(modifierTestTag)
            val factory = ComposeUiNode.Constructor
            // The Column node needs an Applier. invalidApplier throws if the composer has none.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            // The node is created on first insertion and reused afterwards. endNode at the end of
            // this method must close it.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val setKeyHash = ComposeNodeOps.applyMeasurePolicy(ComposeUiNode.Companion, composer, measurePolicy, composer, localMap)
            // The composite key hash is written only when inserting or when the stored hash
            // differs from the current one.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                ComposeNodeOps.updateCompositeKeyHash(setKeyHash, compositeKeyHash, composer, compositeKeyHash)
            }
            Updater<ComposeUiNode>(composer).set(materializedModifier, ComposeUiNode.SetModifier)
            val columnScope = ColumnScopeInstance
            val strStringResource = stringResource(R.string.devices_title, composer, 0)
            val strStringResource2 = stringResource(R.string.devices_subtitle, composer, 0)
            PritaBexScreenHeader(strStringResource, Modifier.padding(Spacing.screenHorizontal, Spacing.screenVertical), strStringResource2, null, composer, 48, 8)
            // Only the first pending request is shown. size counts the remaining requests, so 3
            // pending requests give 2.
            val pendingJoinRequestFirstOrNull = (pendingRequests.value as List<*>).firstOrNull() as PendingJoinRequest?
            composer.startReplaceGroup(-303364054)
            if (pendingJoinRequestFirstOrNull != null) {
                val size = (pendingRequests.value as List<*>).size - 1
                composer.startReplaceGroup(1377650172)
                val requestChanged = composer.changed(pendingJoinRequestFirstOrNull)
                var objRememberedValue3 = composer.rememberedValue()
                if (requestChanged || objRememberedValue3 === Composer.Empty) {
                    // The click callback captures selectedRequest and is rebuilt only when the
                    // first request changes.
                    objRememberedValue3 = DeferredAction(13, pendingJoinRequestFirstOrNull, selectedRequest)
                    composer.updateRememberedValue(objRememberedValue3)
                }
                val onRequestClick = objRememberedValue3 as Function0<*>
                composer.endReplaceGroup()
                DeviceCards.PendingRequest(pendingJoinRequestFirstOrNull, size, onRequestClick, composer, 0)
            }
            composer.endReplaceGroup()
            val listState = rememberLazyListState(0, 0, composer, 0, 3)
            composer.startReplaceGroup(-303353909)
            var objRememberedValue = composer.rememberedValue()
            // This is remembered without keys, so it is created once around the listState of the
            // first composition. rememberLazyListState returns that same state on later
            // compositions.
            if (objRememberedValue === Composer.Empty) {
                objRememberedValue = derivedStateOf(ListScrollStateLambda(listState, 0))
                composer.updateRememberedValue(objRememberedValue)
            }
            val scrollEdgeState = objRememberedValue as State<*>
            composer.endReplaceGroup()
            // Reading value here subscribes this scope. derivedStateOf limits recomposition to
            // changes of the Boolean.
            PritaBexHeaderScrollEdgeDivider(scrollEdgeState.value as Boolean, Modifier.testTag("devices_header_scroll_edge"), composer, 48)
            val refreshing = isRefreshing.value as Boolean
            composer.startReplaceGroup(-303342957)
            val viewModelChanged = composer.changedInstance(viewModel)
            var objRememberedValue4 = composer.rememberedValue()
            if (viewModelChanged || objRememberedValue4 === Composer.Empty) {
                objRememberedValue4 = CaseFunction0(viewModel, 18)
                composer.updateRememberedValue(objRememberedValue4)
            }
            val onRefresh = objRememberedValue4 as Function0<*>
            composer.endReplaceGroup()
            // weight(1f) inside the column gives the refresh box the height left over after the
            // header, the request card and the divider.
            PullToRefreshBox(
                refreshing,
                onRefresh,
                with(columnScope) { Modifier.fillMaxSize().weight(1f) },
                null,
                null,
                null,
                rememberComposableLambda(1842663051, true, DevicesRefreshContent(listState, devices, isRefreshing, forwarding, viewModel), composer, 54),
                composer,
                1572864,
                56,
            )
            // This closes the node opened by startReusableNode, so everything emitted above
            // becomes its child.
            composer.endNode()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
