/*
 * Configures a keystore key spec so that using the key requires the user to have authenticated
 * with a device credential or a strong biometric within the last 120 seconds.
 */
package app.analytics.touch;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

public abstract class KeyGenSpecHelper {
    public static void applyUserAuthParams(KeyGenParameterSpec.Builder specBuilder) {
        int durationSeconds = 120;
        int authTypes = KeyProperties.AUTH_DEVICE_CREDENTIAL | KeyProperties.AUTH_BIOMETRIC_STRONG;

        specBuilder.setUserAuthenticationParameters(durationSeconds, authTypes);
    }
}
