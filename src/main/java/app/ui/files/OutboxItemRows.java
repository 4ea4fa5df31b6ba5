/*
 * Item content for an indexed lazy list of outbox items. For each index it fetches the OutboxItem
 * and builds four remembered OutboxItemAction handlers for retry, cancel, open and delete. It then
 * draws an OutboxTransferRow with those handlers and the compact flag, followed by a horizontal
 * divider. Each handler is rebuilt only when its callback or the item changes, so unchanged rows
 * reuse the same handler instances across recompositions.
 */
package app.ui.files;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.DividerKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.pritabex.app.data.db.OutboxItem;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class OutboxItemRows implements Function4 {
    public final List items;
    public final boolean compact;
    public final Function1 onRetry;
    public final Function1 onCancel;
    public final Function1 onOpen;
    public final Function1 onDelete;

    public OutboxItemRows(List $items, boolean $compact, Function1 $onRetry, Function1 $onCancel, Function1 $onOpen, Function1 $onDelete) {
        super();
        this.items=$items;
        this.compact=$compact;
        this.onRetry=$onRetry;
        this.onCancel=$onCancel;
        this.onOpen=$onOpen;
        this.onDelete=$onDelete;
    }

    public final Object invoke(Object scopeArg, Object indexArg, Object composerArg, Object changedArg) {
        
        LazyItemScope $this$itemsIndexed = (LazyItemScope) scopeArg;
        
        int index = ((Number) indexArg).intValue();
        
        Composer $composer = (Composer) composerArg;
        
        int $changed = ((Number) changedArg).intValue();

        int paramBits = $changed;
        // When the caller left the scope's bits unset, the composer is asked: 4 marks the scope as
        // changed and 2 as unchanged.
        if (($changed & 6) == 0) {
            boolean isComposable = $composer.changed($this$itemsIndexed);
            int scopeBits;
            if (isComposable) {
                scopeBits = 4;
            } else {
                scopeBits = 2;
            }
            paramBits = scopeBits | $changed;
        }
        

        // The index is handled the same way: 0x20 if it changed since the last composition, 0x10
        // if it did not.
        if (($changed & 0x30) == 0) {
            boolean isComposable2 = $composer.changed(index);
            int offset = 16;
            if (isComposable2) {
                offset = 0x20;
            }
            paramBits = paramBits | offset;
        }

        // The body may be skipped only when (paramBits & 0x93) equals 146. For example, an
        // unchanged scope (2), an unchanged index (0x10) and the caller's 0x80 bit give 0x92 =
        // 146; a set force bit (1) or any changed bit makes the body run.
        if ($composer.shouldExecute((paramBits & 0x93) != 146, paramBits & 1)) {
        
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, paramBits, -1, 
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            
            // An index outside items makes List.get throw IndexOutOfBoundsException, so items must
            // cover every index the lazy list asks for.
            OutboxItem item = (OutboxItem) this.items.get(index);
            // The outer replace group wraps the four handler groups and the row, so the whole item
            // body forms one group.
            $composer.startReplaceGroup(618073088);
            
            $composer.startReplaceGroup(1682506777);
            Object leftVal = this.onRetry;
            boolean invalid = $composer.changed(leftVal);
            boolean invalidTwo = $composer.changed(item);
            Object isTransferring = $composer.rememberedValue();
            // The non-short-circuit | makes both changed calls run every time, since each consumes
            // a composer slot and their order must stay fixed.
            if (invalid | invalidTwo || isTransferring == Composer.Companion.getEmpty()) {
                isTransferring = new OutboxItemAction(this.onRetry, item, 0);
                $composer.updateRememberedValue(isTransferring);
            }
            Function0 onRetry = (Function0) isTransferring;

            $composer.endReplaceGroup();
            
            $composer.startReplaceGroup(1682507356);
            leftVal = this.onCancel;
            invalid = $composer.changed(leftVal);
            invalidTwo = $composer.changed(item);
            isTransferring = $composer.rememberedValue();
            if (invalid | invalidTwo || isTransferring == Composer.Companion.getEmpty()) {
                isTransferring = new OutboxItemAction(this.onCancel, item, 1);
                $composer.updateRememberedValue(isTransferring);
            }
            Function0 onCancel = (Function0) isTransferring;

            $composer.endReplaceGroup();
            
            $composer.startReplaceGroup(1682508551);
            leftVal = this.onOpen;
            invalid = $composer.changed(leftVal);
            invalidTwo = $composer.changed(item);
            isTransferring = $composer.rememberedValue();
            if (invalid | invalidTwo || isTransferring == Composer.Companion.getEmpty()) {
                // Kind 2 makes OutboxItemAction pass the item's file record id to onOpen instead
                // of the item itself; the delete handler below uses kind 3 in the same way.
                isTransferring = new OutboxItemAction(this.onOpen, item, 2);
                $composer.updateRememberedValue(isTransferring);
            }
            Function0 onOpen = (Function0) isTransferring;

            $composer.endReplaceGroup();
            
            $composer.startReplaceGroup(1682509576);
            leftVal = this.onDelete;
            invalid = $composer.changed(leftVal);
            invalidTwo = $composer.changed(item);
            isTransferring = $composer.rememberedValue();
            if (invalid | invalidTwo || isTransferring == Composer.Companion.getEmpty()) {
                isTransferring = new OutboxItemAction(this.onDelete, item, 3);
                $composer.updateRememberedValue(isTransferring);
            }
            Function0 onDelete = (Function0) isTransferring;

            $composer.endReplaceGroup();

            // The row gets the new or reused handlers, and the final 0 passes no change
            // information.
            FilesScreenKt.OutboxTransferRow(item, this.compact, onRetry, onCancel, onOpen, onDelete, $composer, 0);
            
            DividerKt.HorizontalDivider_9IZ8Weo(
                    null,
                    0,
                    0L, $composer,
                    0, 7);
                    
            $composer.endReplaceGroup();

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }
}
