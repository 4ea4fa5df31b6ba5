/*
 * Item content for a lazy list of recent clipboard events. For the event at the given index it
 * reads the shared UI state and keeps that event's applies, one per receiving device. It then
 * builds remembered action callbacks and draws a history row followed by a divider. Everything it
 * uses is captured at construction and read again on each recomposition.
 */
package app.clipboard;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.DividerKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import app.auth.Account;
import app.ui.theme.AppColors;
import app.ui.theme.ThemeKt;
import app.transfer.DispatchAction;

import com.pritabex.app.data.model.ClipboardRecentApply;
import com.pritabex.app.data.model.ClipboardRecentEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class ClipboardRecentItemContent implements Function4 {

    public ClipboardRecentItemContent(final ArrayList<ClipboardRecentEvent> events, final boolean selectable, final ClipboardViewModel viewModel, final MutableState pendingState, final Function1 onRemove, final Function1 onResend, final State<ClipboardUiState> uiState) {
        this.events  = events;
        this.selectable = selectable;
        this.viewModel = viewModel;
        this.pendingState = pendingState;
        this.onRemove = onRemove;
        this.onResend = onResend;
        this.uiState = uiState;
    };

    public final ArrayList<ClipboardRecentEvent> events;
    public final boolean selectable;
    public final ClipboardViewModel viewModel;
    public final MutableState pendingState;
    public final Function1 onRemove;
    public final Function1 onResend;
    public final State<ClipboardUiState> uiState;

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        LazyItemScope lazyItemScope = (LazyItemScope) obj;
        int iIntValue = ((Number) obj2).intValue();
        Composer composer = (Composer) obj3;
        int iIntValue2 = ((Number) obj4).intValue();
        // When the caller has not already set them, each parameter's change bits are filled in
        // from the composer: 4 or 32 mark a changed scope or index, and 2 or 16 an unchanged one.
        if ((iIntValue2 & 6) == 0) {
            iIntValue2 |= true != composer.changed((Object) lazyItemScope) ? 2 : 4;
        }
        if ((iIntValue2 & 48) == 0) {
            iIntValue2 |= true != composer.changed(iIntValue) ? 16 : 32;
        }
        // When shouldExecute returns false, the whole item is skipped and its earlier output kept.
        if (!composer.shouldExecute((iIntValue2 & 147) != 146, iIntValue2 & 1)) {
            composer.skipToGroupEnd();
            return Unit.INSTANCE;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(802480018, iIntValue2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
        }
        // The index comes from the lazy list and must lie within events, or get throws.
        ClipboardRecentEvent clipboardRecentEvent = (ClipboardRecentEvent) this.events.get(iIntValue);
        composer.startReplaceGroup(284219463);
        ClipboardUiState uiStateValue = (ClipboardUiState) this.uiState.getValue();
        Account account = uiStateValue.accountOwner;
        // Without an account owner the item is null, and the callbacks below are built around that
        // null.
        OwnedClipboardItem ownedClipboardItem = account != null ? new OwnedClipboardItem(account, clipboardRecentEvent) : null;
        Iterable iterable = ((ClipboardUiState) this.uiState.getValue()).recentApplies;
        Collection arrayList = new ArrayList();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            // Applies are matched by event id, so those for other events are dropped. No matches
            // yields an empty list, which is still passed on.
            if (((ClipboardRecentApply) next).getEventId() == clipboardRecentEvent.getId()) {
                arrayList.add(next);
            }
        }
        Iterable<ClipboardRecentApply> iterable2 = (List) arrayList;
        List arrayList2 = new ArrayList();
        HashSet seenReceivers = new HashSet();
        // 每个接收设备只保留第一条记录
        for (ClipboardRecentApply clipboardRecentApply : iterable2) {
            // HashSet.add returns false for a receiver already seen, so only the first apply per
            // device in list order survives; applies for devices 1, 2, 1 keep the first two.
            if (seenReceivers.add(clipboardRecentApply.getReceiverDeviceId())) {
                arrayList2.add(clipboardRecentApply);
            }
        }
        List list = ((ClipboardUiState) this.uiState.getValue()).knownDevices;
        composer.startReplaceGroup(-1791929947);
        // The non-short-circuit | makes every changed call run, because each call records its
        // argument in the composer's slots; || could skip some calls and misalign later reads.
        boolean zChangedInstance = composer.changedInstance(ownedClipboardItem) | composer.changedInstance(this.viewModel) | composer.changed((Object) this.pendingState);
        Object empty = composer.rememberedValue();
        // The callback is rebuilt only when an input changed or nothing has been remembered yet,
        // so other recompositions reuse the same instance.
        if (zChangedInstance || empty == Composer.Companion.getEmpty()) {
            empty = new DeferredAction(ownedClipboardItem, this.viewModel, this.pendingState, 0);
            composer.updateRememberedValue(empty);
        }
        Function0 function0 = (Function0) empty;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1791923805);
        boolean zChangedInstance2 = composer.changedInstance(ownedClipboardItem) | composer.changed((Object) this.onRemove);
        Object empty2 = composer.rememberedValue();
        if (zChangedInstance2 || empty2 == Composer.Companion.getEmpty()) {
            // Kind 0 pairs the item with onRemove; the resend callback below uses kind 1 with
            // onResend.
            empty2 = new ItemCallbackInvoker(0, ownedClipboardItem, this.onRemove);
            composer.updateRememberedValue(empty2);
        }
        Function0 function02 = (Function0) empty2;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1791921693);
        boolean zChangedInstance3 = composer.changedInstance(ownedClipboardItem) | composer.changed((Object) this.onResend);
        Object empty3 = composer.rememberedValue();
        if (zChangedInstance3 || empty3 == Composer.Companion.getEmpty()) {
            empty3 = new ItemCallbackInvoker(1, ownedClipboardItem, this.onResend);
            composer.updateRememberedValue(empty3);
        }
        Function0 function03 = (Function0) empty3;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-1791919480);
        boolean zChangedInstance4 = composer.changedInstance(ownedClipboardItem) | composer.changedInstance(this.viewModel);
        Object empty4 = composer.rememberedValue();
        if (zChangedInstance4 || empty4 == Composer.Companion.getEmpty()) {
            // This callback depends only on the item and the view model, so changes to onRemove or
            // onResend do not rebuild it.
            empty4 = new DispatchAction(2, ownedClipboardItem, this.viewModel);
            composer.updateRememberedValue(empty4);
        }
        composer.endReplaceGroup();
        ClipboardScreenKt.ClipboardHistoryItem(clipboardRecentEvent, arrayList2, this.selectable, list, function0, function02, function03, (Function0) empty4, composer, 0);
        // The divider colour is read from the LocalAppColors composition local, so a change there
        // recomposes this item.
        DividerKt.HorizontalDivider_9IZ8Weo(null, 0.0f, ((AppColors) composer.consume(ThemeKt.getLocalAppColors())).getDivider(), composer, 0, 3);
        // Closes the group opened before the state reads. Start and end calls must stay paired or
        // composition fails.
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }
}
