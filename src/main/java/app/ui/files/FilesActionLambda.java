/*
 * Packages one of many view-model state changes as a no-argument function, chosen by actionId, so
 * it can be passed to the token store's executor or to UI code. Most ids write values into the
 * view model's flows and session store and return Unit. Ids 10 and 11 instead return whether the
 * session store holds the contact-files key. Ids 0 and 2 queue a new instance with id 16, and id 3
 * queues id 7, through tokenStore.execute. The real work of those three ids happens when the
 * executor runs the queued instance.
 */
package app.ui.files;

import com.pritabex.app.R;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class FilesActionLambda implements Function0 {
    /**
     * Any value outside 0 to 28 falls to the default branch, which only sets actionBusy to false.
     */
    public final int actionId;
    public final FilesViewModel viewModel;

    public FilesActionLambda(FilesViewModel filesViewModel, int i) {
        this.actionId = i;
        this.viewModel = filesViewModel;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        FilesViewModel filesViewModel = this.viewModel;
        switch (this.actionId) {
            case 0:
                // Queues id 16, which clears flagFlow only if actionBusy is false when that
                // instance runs.
                filesViewModel.tokenStore.execute(new FilesActionLambda(filesViewModel, 16));
                return Unit.INSTANCE;
            case 1:
                filesViewModel.refresh(true);
                return Unit.INSTANCE;
            case 2:
                filesViewModel.tokenStore.execute(new FilesActionLambda(filesViewModel, 16));
                return Unit.INSTANCE;
            case 3:
                // Queues id 7, the contact-files reset below.
                filesViewModel.tokenStore.execute(new FilesActionLambda(filesViewModel, 7));
                return Unit.INSTANCE;
            case 4:
                filesViewModel.shareLinkBusy.update(null, Boolean.TRUE);
                return Unit.INSTANCE;
            case 5:
                filesViewModel.errorMessage.update(null, "Preparing share link…");
                return Unit.INSTANCE;
            case 6:
                filesViewModel.flagFlow.set(null);
                filesViewModel.actionBusy.update(null, Boolean.TRUE);
                return Unit.INSTANCE;
            case 7:
                // Removes the session entry that ids 10 and 11 test for, then resets progress,
                // busy, enabled, token and owner state together.
                filesViewModel.sessionStore.remove("enableContactFiles");
                filesViewModel.progressFlow.set(null);
                Boolean bool = Boolean.FALSE;
                filesViewModel.actionBusy.update(null, bool);
                filesViewModel.enabledFlow.update(null, bool);
                filesViewModel.tokenFlow.set(null);
                filesViewModel.ownerState.update(null, bool);
                return Unit.INSTANCE;
            case 8:
                filesViewModel.actionBusy.update(null, Boolean.TRUE);
                return Unit.INSTANCE;
            case 9:
                filesViewModel.shareLinkBusy.update(null, Boolean.TRUE);
                return Unit.INSTANCE;
            case 10:
                // Returns a Boolean, not Unit, so callers of ids 10 and 11 must read the result.
                return Boolean.valueOf(filesViewModel.sessionStore.containsKey("enableContactFiles"));
            case 11:
                return Boolean.valueOf(filesViewModel.sessionStore.containsKey("enableContactFiles"));
            case 12:
                filesViewModel.sharedLinks.set(CollectionsKt.emptyList());
                return Unit.INSTANCE;
            case 13:
                filesViewModel.sessionStore.remove("security");
                filesViewModel.errorFlow.set(null);
                filesViewModel.actionBusy.update(null, Boolean.FALSE);
                return Unit.INSTANCE;
            case 14:
                filesViewModel.contactKeyFlag.update(null, Boolean.TRUE);
                filesViewModel.contactKeyState.set(null);
                return Unit.INSTANCE;
            case 15:
                filesViewModel.progressFlow.set(null);
                filesViewModel.actionBusy.update(null, Boolean.TRUE);
                filesViewModel.enabledFlow.update(null, Boolean.TRUE);
                filesViewModel.tokenFlow.set(null);
                // Clears progress and token but sets both actionBusy and enabledFlow to true, then
                // shows a localized message taken from the app context.
                filesViewModel.errorMessage.set(filesViewModel.appContext.getString(R.string.files_own_codes_mismatch_declined));
                return Unit.INSTANCE;
            case 16:
                // Only clear the flag while no action is running
                if (!((Boolean) filesViewModel.actionBusy.getValue()).booleanValue()) {
                    filesViewModel.flagFlow.set(null);
                }
                return Unit.INSTANCE;
            case 17:
                // Full reset: clears the session store and returns each listed flow to empty, null
                // or false. This includes shareLinkBusy, contactKeyFlag and the item lists, which
                // id 7 does not touch.
                filesViewModel.sessionStore.clear();
                filesViewModel.sharedLinks.set(CollectionsKt.emptyList());
                filesViewModel.errorFlow.set(null);
                filesViewModel.progressFlow.set(null);
                filesViewModel.flagFlow.set(null);
                Boolean bool2 = Boolean.FALSE;
                filesViewModel.actionBusy.update(null, bool2);
                filesViewModel.enabledFlow.update(null, bool2);
                filesViewModel.tokenFlow.set(null);
                filesViewModel.ownerState.update(null, bool2);
                filesViewModel.shareLinkBusy.update(null, bool2);
                filesViewModel.contactKeyFlag.update(null, bool2);
                filesViewModel.errorMessage.set(null);
                filesViewModel.warningFlow.set(null);
                filesViewModel.contactKeyState.set(null);
                filesViewModel.ownFileItems.set(CollectionsKt.emptyList());
                filesViewModel.inboxItems.set(CollectionsKt.emptyList());
                filesViewModel.lastAction.set(null);
                return Unit.INSTANCE;
            case 18:
                filesViewModel.actionBusy.update(null, Boolean.TRUE);
                filesViewModel.errorFlow.set(null);
                return Unit.INSTANCE;
            case 19:
                filesViewModel.actionBusy.update(null, Boolean.TRUE);
                return Unit.INSTANCE;
            case 20:
                filesViewModel.shareLinkBusy.update(null, Boolean.FALSE);
                return Unit.INSTANCE;
            case 21:
                // Ids 5, 15 and 21 to 28 except 23 all write status text into errorMessage,
                // success notices included. That flow therefore carries more than errors.
                filesViewModel.errorMessage.update(null, "Offer accepted — refresh Inbox to see the file");
                return Unit.INSTANCE;
            case 22:
                filesViewModel.errorMessage.update(null, "Could not accept this offer. Review contact security and try again.");
                return Unit.INSTANCE;
            case 23:
                filesViewModel.actionBusy.update(null, Boolean.FALSE);
                return Unit.INSTANCE;
            case 24:
                // Ids 24 and 25 both clear errorFlow before posting their message, so the old
                // error does not linger beside the new text.
                filesViewModel.errorFlow.set(null);
                filesViewModel.errorMessage.update(null, "New contact key accepted. You can send or accept files now.");
                return Unit.INSTANCE;
            case 25:
                filesViewModel.errorFlow.set(null);
                filesViewModel.errorMessage.update(null, "Contact key changed again or review was refused. Check security again.");
                return Unit.INSTANCE;
            case 26:
                filesViewModel.errorMessage.update(null, "Cancellation could not be confirmed. Check Outbox and retry.");
                return Unit.INSTANCE;
            case 27:
                filesViewModel.progressFlow.set(null);
                // Unlike the literal messages, this text comes from a string resource through the
                // app context.
                filesViewModel.errorMessage.set(filesViewModel.appContext.getString(R.string.files_own_security_enabled));
                return Unit.INSTANCE;
            case 28:
                filesViewModel.errorMessage.update(null, "Inbox history and PritaBex’s private copies cleared");
                return Unit.INSTANCE;
            default:
                filesViewModel.actionBusy.update(null, Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}
