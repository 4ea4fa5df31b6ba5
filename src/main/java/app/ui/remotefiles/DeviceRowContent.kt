package app.ui.remotefiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import app.ui.components.PritaBexStatus
import app.ui.components.PritaBexStatusKind
import app.ui.compose.ComposeNodeHelper
import app.ui.platform.PlatformLabels
import com.pritabex.app.R
import com.pritabex.app.data.model.RemoteDeviceInfo

/**
 * Content of a device row: a column with the device's platform label and its readiness status.
 */
public class DeviceRowContent(
    public val device: RemoteDeviceInfo,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as Composer
        val changed = (p2 as Number).toInt()
        // A low two bits value of 2 means nothing changed. The body is skipped only when the
        // composer also allows skipping.
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(675997202, changed, -1, "com.pritabex.app.ui.remotefiles.DeviceRow.<anonymous> (RemoteFilesScreen.kt:653)")
            }
            // Column node with 4.dp vertical spacing, emitted directly on the composer
            val vertical = Arrangement.spacedBy(Dp(4f))
            val companion = Modifier
            val policy = columnMeasurePolicy(vertical, Alignment.Start)
            // The key hash is written to the node only when the node is new or the hash differs
            // from the remembered value.
            val hashCode = currentCompositeKeyHashCode.hashCode()
            val localMap = composer.currentCompositionLocalMap
            val modifier = composer.materializeModifier(companion)
            val nodeCompanion = ComposeUiNode
            val constructor = nodeCompanion.Constructor
            // A missing applier is reported through invalidApplier before any node is started.
            if (composer.applier == null) {
                invalidApplier()
            }
            composer.startReusableNode()
            // When inserting, a new node is created; otherwise the existing node at this position
            // is reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setHash = ComposeNodeHelper.setPolicyAndLocals(nodeCompanion, composer, policy, composer, localMap)
            if (composer.inserting || composer.rememberedValue() != hashCode) {
                ComposeNodeHelper.setCompositeKeyHash(setHash, hashCode, composer, hashCode)
            }
            // The modifier is set again on every pass that runs the body.
            Updater<ComposeUiNode>(composer).set(modifier, nodeCompanion.SetModifier)
            Text(stringResource(PlatformLabels.labelRes(device.platform)))
            PritaBexStatus(
                stringResource(
                    if (device.isRevoked) {
                        R.string.remote_readiness_revoked
                    } else if (device.isBrowseOnline == true) {
                        R.string.remote_readiness_online
                    } else if (!device.isOnline) {
                        R.string.remote_readiness_offline
                    } else if (device.isBrowseOnline == null) {
                        R.string.remote_readiness_unknown
                    } else {
                        R.string.remote_readiness_heartbeat_missing
                    },
                ),
                if (device.canBrowseRemotely) {
                    PritaBexStatusKind.Connected
                } else if (device.isOnline) {
                    PritaBexStatusKind.Warning
                } else {
                    PritaBexStatusKind.Info
                },
                null,
            )
            // Closes the node opened by startReusableNode. Both must run on the same path.
            composer.endNode()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
        return Unit
    }
}
