/*
 * A click action that, depending on $actionId, turns the view model's enabled flag on or off. Only
 * while not resumed does it also set refreshRequested to the same value.
 */
package app.ui.files;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FilesStateAction implements Function0 {
    // Selects which of the two actions invoke() runs
    public final int $actionId;
    public final boolean $isResumed;
    public final FilesViewModel $viewModel;

    public FilesStateAction(boolean z, FilesViewModel filesViewModel, int i) {
        this.$actionId = i;
        this.$isResumed = z;
        this.$viewModel = filesViewModel;
    }

    @Override
    public final Object invoke() {
        int i = this.$actionId;
        boolean z = this.$isResumed;
        FilesViewModel filesViewModel = this.$viewModel;
        switch (i) {
            // After enabling, id 0 also clears tokenFlow and sets ownerMode to false.
            case 0:
                if (!z) {
                    filesViewModel.refreshRequested.update(null, Boolean.TRUE);
                }
                filesViewModel.enabled.update(null, Boolean.TRUE);
                filesViewModel.tokenFlow.set(null);
                filesViewModel.ownerMode.update(null, Boolean.FALSE);
                return Unit.INSTANCE;
            // Every id other than 0 takes this branch. For example, id 1 with $isResumed true only
            // sets enabled to false.
            default:
                if (!z) {
                    filesViewModel.refreshRequested.update(null, Boolean.FALSE);
                }
                filesViewModel.enabled.update(null, Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}
