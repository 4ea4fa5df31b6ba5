/*
 * Lazily produces one of three values from an EncryptedSessionStore, chosen by caseIndex: a
 * DeviceIdentity built from trimmed stored fields, the stored user id, or the SharedPreferences
 * file named for revoked key scopes. Each invoke calls the store's getters again, so the result
 * follows what the store holds at call time, not at construction.
 */
package com.pritabex.app.data.repository;

import android.content.Context;

import app.auth.EncryptedSessionStore;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class DeviceInfoProvider implements Function0 {


    public final int caseIndex;

    public final EncryptedSessionStore owner;

    public DeviceInfoProvider(EncryptedSessionStore encryptedSessionStore, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = encryptedSessionStore;
    }


    @Override
    public final Object invoke() {

        Object invokeResult;
        switch (this.caseIndex) {
            case 0: {
                EncryptedSessionStore encryptedSessionStore = this.owner;
                String userId = encryptedSessionStore.getUserId();
                // A null id becomes an empty string after trimming, so the check below treats a
                // missing id and a whitespace-only id the same way.
                String trimmedUserIdString = userId != null ? StringsKt.trim((CharSequence) userId).toString() : null;
                if (trimmedUserIdString == null) {
                    trimmedUserIdString = "";
                }
                String deviceId = encryptedSessionStore.getDeviceId();
                String deviceIdString = deviceId != null ? StringsKt.trim((CharSequence) deviceId).toString() : null;
                if (deviceIdString == null) {
                    deviceIdString = "";
                }
                // A DeviceIdentity is returned only when both trimmed ids are non-empty; otherwise
                // case 0 falls through to return null.
                if (trimmedUserIdString.length() != 0 && deviceIdString.length() != 0) {
                    String deviceName = encryptedSessionStore.getDeviceName();
                    String trimmedOverride = null;
                    String deviceNameResolved = (deviceName != null) ? StringsKt.trim((CharSequence) deviceName).toString() : trimmedOverride;
                    if (deviceNameResolved == null) {
                        deviceNameResolved = "";
                    }
                    // A missing or blank device name falls back to "Android": a stored name of "
                    // " trims to "" and the identity carries "Android". Any other name is passed
                    // on trimmed.
                    if (deviceNameResolved.length() == 0) {
                        trimmedOverride = "Android";
                    }
                    return new DeviceIdentity(trimmedUserIdString, deviceIdString, (trimmedOverride != null) ? trimmedOverride : deviceNameResolved);
                }
                invokeResult = null;
                break;
            }
            case 1: {
                EncryptedSessionStore encryptedSessionStore2 = this.owner;
                String userId2 = encryptedSessionStore2.getUserId();
                // Unlike case 0, this returns the user id untrimmed and only turns a null or blank
                // id into null.
                if (userId2 == null || StringsKt.isBlank(userId2)) {
                    invokeResult = null;
                } else {
                    invokeResult = userId2;
                }

                break;
            }
            default: {
                Context context = owner.appContext;
                // Mode 0 is Context.MODE_PRIVATE.
                invokeResult = context.getSharedPreferences("pritabex_revoked_key_scopes", 0);
                break;
            }

        }


        return invokeResult;
    }
}
