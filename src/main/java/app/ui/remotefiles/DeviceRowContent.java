/*
 * Composable content that writes a remote device's name, falling back to the localized
 * unknown-device string when the name is null. A device that can be browsed remotely gets
 * semi-bold text in the on-surface color. Any other device gets normal weight in the
 * on-surface-variant color.
 */
package app.ui.remotefiles;

import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.font.FontWeight;

import com.pritabex.app.R;
import com.pritabex.app.data.model.RemoteDeviceInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DeviceRowContent implements Function2 {
    public final RemoteDeviceInfo device;

    public DeviceRowContent(RemoteDeviceInfo remoteDeviceInfo) {
        this.device = remoteDeviceInfo;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The group is skipped only when the change mask's low two bits equal 2 and the composer
        // allows skipping. Otherwise the row text is built again.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(130797455, intValue, -1, "com.pritabex.app.ui.remotefiles.DeviceRow.<anonymous> (RemoteFilesScreen.kt:645)");
            }
            RemoteDeviceInfo remoteDeviceInfo = this.device;
            String deviceName = remoteDeviceInfo.getDeviceName();
            // The fallback string lookup runs only for a null name, so it sits in its own replace
            // group. This keeps the composer's slot layout stable whether or not the lookup
            // happens.
            composer.startReplaceGroup(949588431);
            if (deviceName == null) {
                deviceName = StringResources_androidKt.stringResource(R.string.remote_unknown_device, composer, 0);
            }
            composer.endReplaceGroup();
            FontWeight semiBold = remoteDeviceInfo.getCanBrowseRemotely() ? FontWeight.Companion.getSemiBold() : FontWeight.Companion.getNormal();
            long textColor;
            // Each colour branch reads the theme inside its own group. If canBrowseRemotely flips
            // between compositions, one group is replaced instead of the slots being misaligned.
            if (remoteDeviceInfo.getCanBrowseRemotely()) {
                composer.startReplaceGroup(949596437);
                textColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getOnSurface_0d7_KjU();
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(949598524);
                textColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getOnSurfaceVariant_0d7_KjU();
                composer.endReplaceGroup();
            }
            TextKt.Text__4IGK_g(deviceName, null, textColor, 0L, null, semiBold, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131034);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
