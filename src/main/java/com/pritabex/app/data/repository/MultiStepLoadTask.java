/*
 * Deferred action over a DeviceRepository with three behaviours chosen by caseIndex. Index 1 pairs
 * the token store's device name with the stored folder key, index 0 reads the current identity,
 * and any other index resets the repository's session and device state.
 */
package com.pritabex.app.data.repository;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class MultiStepLoadTask implements Function0 {

    public final int caseIndex;
    public final DeviceRepository owner;


    public MultiStepLoadTask(DeviceRepository batchViewModel, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = batchViewModel;
    }

    @Override
    public Object invoke() {


        switch (caseIndex) {
            case 1: {
                DeviceRepository batchViewModel = this.owner;
                // Returns a Pair of the device name and the "folder_key_b64" preference; the
                // second value is null when that key was never stored.
                return TuplesKt.to(batchViewModel.tokenStore.getDeviceName(), batchViewModel.tokenStore.getPrefs().getString("folder_key_b64", null));
            }
            case 0: {
                DeviceRepository batchViewModel = this.owner;
                return batchViewModel.tokenStore.currentIdentity();
            }
            default:
                {

                    DeviceRepository batchViewModel2 = this.owner;

                    // The reset clears the active session, empties the device list, the pending
                    // join requests and the selected device ids, then returns Unit.
                    batchViewModel2.setActiveSession(null);
                    batchViewModel2.devicesState.setValue(CollectionsKt.emptyList());
                    batchViewModel2.pendingJoinRequestsState.setValue(CollectionsKt.emptyList());
                    batchViewModel2.selectedDeviceIdsState.setValue(SetsKt.emptySet());
                    return Unit.INSTANCE;
                }
        }

    }
}
