/*
 * Composable body that draws a device's platform icon and skips the work when Compose reports that
 * nothing changed.
 */
package app.transfer;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ComputerKt;
import androidx.compose.material.icons.filled.PhoneAndroidKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.pritabex.app.data.db.CachedDevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/** Platform icon of a share target device: a phone for Android, a computer otherwise. */
public final class PlatformIconContent implements Function2<Composer, Integer, Unit> {
    private final CachedDevice device;
    public PlatformIconContent(CachedDevice device) { this.device = device; }
    @Override public Unit invoke(Composer composer, Integer changed) {
        // (changed & 3) == 2 means no argument changed, so the body is skipped only when the
        // composer also allows skipping. The platform match ignores case, so "Android" gets the
        // phone icon. Any other value, a null platform included, gets the computer icon.
        if ((changed & 3) != 2 || !composer.getSkipping()) { if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(320714792, changed, -1, "com.pritabex.app.service.ShareTargetPicker.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ShareReceiverActivity.kt:496)"); IconKt.Icon_ww6aTOc(StringsKt.equals(device.getPlatform(), "android", true) ? PhoneAndroidKt.getPhoneAndroid(Icons.Filled.INSTANCE) : ComputerKt.getComputer(Icons.Filled.INSTANCE), null, null, 0, composer, 48, 12); if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd(); } else composer.skipToGroupEnd();
        return Unit.INSTANCE;
    }
}
