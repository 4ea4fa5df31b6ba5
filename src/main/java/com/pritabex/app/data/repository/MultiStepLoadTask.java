package com.pritabex.app.data.repository;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

public final class MultiStepLoadTask implements Function0 {

    public final int caseIndex;
    public final BatchViewModel owner;


    public MultiStepLoadTask(BatchViewModel batchViewModel, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = batchViewModel;
    }

    @Override
    public Object invoke() {


        switch (caseIndex) {
            // Pairs the device name with the stored "folder_key_b64" string, which is null when
            // that preference is absent.
            case 1: {
                BatchViewModel batchViewModel = this.owner;
                return TuplesKt.to(batchViewModel.sessionStore.getDeviceName(), batchViewModel.sessionStore.getPrefs().getString("folder_key_b64", null));
            }
            case 0: {
                BatchViewModel batchViewModel = this.owner;
                return batchViewModel.sessionStore.currentPairing();
            }
            default:
                {

                    // Clears the session reference, then hands empty folder, device and selection
                    // collections to their flows; returns Unit.
                    BatchViewModel batchViewModel2 = this.owner;

                    batchViewModel2.session = null;
                    batchViewModel2.folderIdsFlow.j(CollectionsKt.emptyList());
                    batchViewModel2.devicesFlow.j(CollectionsKt.emptyList());
                    batchViewModel2.selectedIdsFlow.j(SetsKt.emptySet());
                    return Unit.INSTANCE;
                }
        }

    }
}
