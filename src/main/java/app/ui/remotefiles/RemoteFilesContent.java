/*
 * Builds the composable body for a file list state. It reads the current path, remembers six
 * callbacks bound to the view model and the list, and passes them with the list and path to
 * RemoteFilesUi.fileListContent. Each callback sits in its own replace group and is rebuilt only
 * when a value it captures changes. Recompositions with the same view model, list, context and
 * result handler therefore reuse the same callback objects. The callbacks are positional, so their
 * order in the final call has to match fileListContent's parameters.
 */
package app.ui.remotefiles;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import app.join.ActionCallback;

import app.trust.ContactUiLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Content of a file list: remembers the list's action callbacks and renders the listing.
public final class RemoteFilesContent implements Function2 {
    public final FileList $holder;
    public final RemoteFilesViewModel $browser;
    public final Context $context;
    public final Function1 $onResult;
    public final State $pathState;

    public RemoteFilesContent(FileList fileList, RemoteFilesViewModel viewModel, Context context, Function1 function1, State state) {
        this.$holder = fileList;
        this.$browser = viewModel;
        this.$context = context;
        this.$onResult = function1;
        this.$pathState = state;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The low two bits of the changed mask equal 2 when Compose reports no change and no
        // forced run. Only then, and only if the composer allows skipping, is the body skipped.
        // Example: a mask of 2 skips, while 3 or 0 runs the body.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                // Trace events are emitted only while tracing is in progress. The arguments only
                // label this body in the trace output.
                ComposerKt.traceEventStart(-551823457, intValue, -1, "com.pritabex.app.ui.remotefiles.RemoteFilesScreen.<anonymous>.<anonymous>.<anonymous> (RemoteFilesScreen.kt:449)");
            }
            // Reading the State inside composition subscribes this body to it, so a new path value
            // recomposes the list content.
            String str = (String) this.$pathState.getValue();
            // Each start and end pair must keep this order. The group keys tie each cached
            // callback to its slot, and reordering the pairs would hand one callback's cached
            // object to another.
            composer.startReplaceGroup(-4026158);
            RemoteFilesViewModel remoteFilesViewModel = this.$browser;
            boolean zChangedInstance = composer.changedInstance(remoteFilesViewModel);
            FileList fileList = this.$holder;
            boolean z = zChangedInstance | composer.changed(fileList);
            Object objRememberedValue = composer.rememberedValue();
            // The Empty marker means nothing has been remembered in this slot yet, so the first
            // composition always builds the callback.
            if (z || objRememberedValue == Composer.Companion.getEmpty()) {
                // SelectionAction kind 0 is the first callback: it cancels the pending job for the
                // list's token through the token store.
                objRememberedValue = new SelectionAction(remoteFilesViewModel, fileList, 0);
                composer.updateRememberedValue(objRememberedValue);
            }
            Function0 function0 = (Function0) objRememberedValue;
            composer.endReplaceGroup();
            composer.startReplaceGroup(-4023214);
            boolean z1 = composer.changedInstance(remoteFilesViewModel) | composer.changed(fileList);
            Object objRememberedValue2 = composer.rememberedValue();
            if (z1 || objRememberedValue2 == Composer.Companion.getEmpty()) {
                // This callback comes from ActionCallback with selector 5 and, unlike the two
                // around it, takes one argument.
                objRememberedValue2 = new ActionCallback(5, remoteFilesViewModel, fileList);
                composer.updateRememberedValue(objRememberedValue2);
            }
            Function1 function1 = (Function1) objRememberedValue2;
            composer.endReplaceGroup();
            composer.startReplaceGroup(-4020274);
            boolean z2 = composer.changedInstance(remoteFilesViewModel) | composer.changed(fileList);
            Object objRememberedValue3 = composer.rememberedValue();
            if (z2 || objRememberedValue3 == Composer.Companion.getEmpty()) {
                // SelectionAction kind 1 reloads the parent crumbs, or returns to the session when
                // there are none.
                objRememberedValue3 = new SelectionAction(remoteFilesViewModel, fileList, 1);
                composer.updateRememberedValue(objRememberedValue3);
            }
            Function0 function02 = (Function0) objRememberedValue3;
            composer.endReplaceGroup();
            composer.startReplaceGroup(-4017294);
            boolean z3 = composer.changedInstance(remoteFilesViewModel) | composer.changed(fileList);
            Context context = this.$context;
            // These two handlers also capture the context and the result callback. A new context
            // or a new handler rebuilds them, while the callbacks above stay cached.
            boolean z4 = z3 | composer.changedInstance(context);
            Function1 onResult = this.$onResult;
            boolean z5 = z4 | composer.changed(onResult);
            Object objRememberedValue4 = composer.rememberedValue();
            if (z5 || objRememberedValue4 == Composer.Companion.getEmpty()) {
                objRememberedValue4 = new RemoteEntrySelectHandler(remoteFilesViewModel, fileList, onResult, context, 0);
                composer.updateRememberedValue(objRememberedValue4);
            }
            Function1 function12 = (Function1) objRememberedValue4;
            composer.endReplaceGroup();
            composer.startReplaceGroup(-4003245);
            boolean z6 = composer.changedInstance(remoteFilesViewModel) | composer.changed(fileList) | composer.changedInstance(context)
                    | composer.changed(onResult);
            Object objRememberedValue5 = composer.rememberedValue();
            if (z6 || objRememberedValue5 == Composer.Companion.getEmpty()) {
                // This handler has the same captures as the one above and differs only in its last
                // argument, 1 instead of 0.
                objRememberedValue5 = new RemoteEntrySelectHandler(remoteFilesViewModel, fileList, onResult, context, 1);
                composer.updateRememberedValue(objRememberedValue5);
            }
            Function1 function13 = (Function1) objRememberedValue5;
            composer.endReplaceGroup();
            composer.startReplaceGroup(-3988838);
            // This one captures no context, so only a change of view model, list or result handler
            // rebuilds it.
            boolean z7 = composer.changedInstance(remoteFilesViewModel) | composer.changed(fileList) | composer.changed(onResult);
            Object objRememberedValue6 = composer.rememberedValue();
            if (z7 || objRememberedValue6 == Composer.Companion.getEmpty()) {
                objRememberedValue6 = new ContactUiLambda(remoteFilesViewModel, fileList, onResult, 13);
                composer.updateRememberedValue(objRememberedValue6);
            }
            Function1 function14 = (Function1) objRememberedValue6;
            composer.endReplaceGroup();
            // Passing 0 as the changed mask tells fileListContent nothing about which arguments
            // changed, so it compares them itself.
            RemoteFilesUi.fileListContent(fileList, str, function0, function1, function02, function12, function13, function14, composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
