/*
 * Runs one action on a ClipSyncHost, chosen by mode at invoke time. Modes 0 to 2, mode 4 and the
 * default each report a named file issue. Mode 5 sets downloadFlow to true, and mode 6 delegates
 * to clearErrorFlag and returns its result. Mode 3 returns the host to idle: it empties lists,
 * sets flag flows to false and nulls error, status and active-device fields. Every branch except
 * mode 6 returns Unit.
 */
package com.pritabex.app.data.repository;

import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class TransferStateResetTask implements Function0 {
    public final int mode;
    public final ClipSyncHost repository;
    public TransferStateResetTask(ClipSyncHost clipSyncHost, int i) { this.mode = i; this.repository = clipSyncHost; }
    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                // Modes 0, 1 and 2 report the same integrity-mismatch code, so any of them gives
                // that report.
                this.repository.reportFileIssue("incoming_transfer_integrity_mismatch");
                return Unit.INSTANCE;
            }
            case 1: {
                this.repository.reportFileIssue("incoming_transfer_integrity_mismatch");
                return Unit.INSTANCE;
            }
            case 2: {
                this.repository.reportFileIssue("incoming_transfer_integrity_mismatch");
                return Unit.INSTANCE;
            }
            case 3: {
                ClipSyncHost clipSyncHost = this.repository;
                // Mode 3 resets three lists (downloadScope, devices, offers), five flag flows,
                // three nullable flows, three references, the upload id set and the two
                // active-device fields. Any host state not named here keeps its value across the
                // reset.
                clipSyncHost.downloadScope.setValue(CollectionsKt.emptyList());
                MutableStateFlow mutableStateFlow = clipSyncHost.errorFlow;
                Boolean bool = Boolean.FALSE;
                // Each getClass call only throws NullPointerException if the flow field is null;
                // its result is unused.
                mutableStateFlow.getClass();
                mutableStateFlow.setValue(bool);
                MutableStateFlow mutableStateFlow2 = clipSyncHost.downloadFlow;
                mutableStateFlow2.getClass();
                mutableStateFlow2.setValue(bool);
                MutableStateFlow mutableStateFlow3 = clipSyncHost.pausedFlow;
                mutableStateFlow3.getClass();
                mutableStateFlow3.setValue(bool);
                MutableStateFlow mutableStateFlow4 = clipSyncHost.eventFlow;
                mutableStateFlow4.getClass();
                mutableStateFlow4.setValue(bool);
                clipSyncHost.dataFlow.setValue(null);
                clipSyncHost.summaryFlow.setValue(null);
                clipSyncHost.errorState.setValue(null);
                clipSyncHost.lastError2.set(null);
                clipSyncHost.downloadStatusReason.set(null);
                clipSyncHost.lastError3.set(null);
                clipSyncHost.activeUploadIds.clear();
                // activeDeviceId and activeDevice are plain fields, not flows, so clearing them
                // notifies no collector.
                clipSyncHost.activeDeviceId = null;
                clipSyncHost.devices.setValue(CollectionsKt.emptyList());
                clipSyncHost.activeDevice = null;
                clipSyncHost.offers.setValue(CollectionsKt.emptyList());
                MutableStateFlow mutableStateFlow5 = clipSyncHost.cacheFlow;
                mutableStateFlow5.getClass();
                mutableStateFlow5.setValue(bool);
                return Unit.INSTANCE;
            }
            case 4: {
                this.repository.reportFileIssue("outbox_projection_load_failed");
                return Unit.INSTANCE;
            }
            case 5: {
                MutableStateFlow mutableStateFlow6 = this.repository.downloadFlow;
                Boolean bool2 = Boolean.TRUE;
                mutableStateFlow6.getClass();
                mutableStateFlow6.setValue(bool2);
                return Unit.INSTANCE;
            }
            case 6: {
                return ClipSyncHost.clearErrorFlag(this.repository);
            }
            default: {
                ClipSyncHost clipSyncHost2 = this.repository;
                Set set = ClipSyncHost.authStatusCodes;
                clipSyncHost2.reportFileIssue("incoming_download_local_validation_failed");
                return Unit.INSTANCE;
            }
        }
    }
}
