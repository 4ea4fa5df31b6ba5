/*
 * Deferred action that passes its stored remote device to a callback when run, then returns Unit.
 */
package app.ui.remotefiles;

import com.pritabex.app.data.model.RemoteDeviceInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DeviceCallbackAction implements Function0 {
    public final int variant;
    public final Function1 callback;
    public final RemoteDeviceInfo device;

    public DeviceCallbackAction(Function1 function1, RemoteDeviceInfo remoteDeviceInfo, int i) {
        this.variant = i;
        this.callback = function1;
        this.device = remoteDeviceInfo;
    }

    @Override
    public final Object invoke() {
        // Both branches (0 and any other value) make the same call with the same device, so the
        // outcome does not depend on the variant.
        switch (this.variant) {
            case 0:
                this.callback.invoke(this.device);
                return Unit.INSTANCE;
            default:
                this.callback.invoke(this.device);
                return Unit.INSTANCE;
        }
    }
}
