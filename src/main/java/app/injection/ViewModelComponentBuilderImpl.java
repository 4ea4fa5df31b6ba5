/*
 * Collects the saved-state handle and the view-model lifecycle for one view-model scope. It then
 * builds a ViewModelMapModule whose nine providers each hold the application component. Callers
 * set both values through the fluent setters and then call build().
 */
package app.injection;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Preconditions;

import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

public final class ViewModelComponentBuilderImpl implements ViewModelComponentBuilder {
    public SavedStateHandle savedStateHandle;
    public ViewModelLifecycle viewModelLifecycle;
    public final AppComponentImpl appComponentImpl;

    public ViewModelComponentBuilderImpl(AppComponentImpl appComponentImpl, ActivityRetainedComponentImpl activityRetainedComponentImpl) {
        this.appComponentImpl = appComponentImpl;
    }

    @Override
    public final ViewModelComponentBuilder savedStateHandle(SavedStateHandle savedStateHandle) {
        // getClass() throws NullPointerException on a null argument, so a null handle is rejected
        // here rather than at build().
        savedStateHandle.getClass();
        this.savedStateHandle = savedStateHandle;
        return this;
    }

    @Override
    public final ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
        viewModelLifecycle.getClass();
        this.viewModelLifecycle = viewModelLifecycle;
        return this;
    }

    @Override
    public final ViewModelComponent build() {
        // Both setters must be called before build(). Each field is checked by checkBuilderRequirement
        // before any provider is made.
        Preconditions.checkBuilderRequirement(this.savedStateHandle, SavedStateHandle.class);
        Preconditions.checkBuilderRequirement(this.viewModelLifecycle, ViewModelLifecycle.class);
        ViewModelMapModule viewModelMapModule = new ViewModelMapModule();
        // Ids 0 to 8 also occur among the application bindings in AppComponentImpl, where the last
        // argument is 0; here it is 1. Each id feeds the field of the next number. For example, id
        // 0 goes to viewModelProvider1, which ViewModelMapModule maps to ClipboardViewModel.
        viewModelMapModule.viewModelProvider1 = new SwitchingProvider(this.appComponentImpl, 0, 1);
        viewModelMapModule.viewModelProvider2 = new SwitchingProvider(this.appComponentImpl, 1, 1);
        viewModelMapModule.viewModelProvider3 = new SwitchingProvider(this.appComponentImpl, 2, 1);
        viewModelMapModule.viewModelProvider4 = new SwitchingProvider(this.appComponentImpl, 3, 1);
        viewModelMapModule.viewModelProvider5 = new SwitchingProvider(this.appComponentImpl, 4, 1);
        viewModelMapModule.viewModelProvider6 = new SwitchingProvider(this.appComponentImpl, 5, 1);
        viewModelMapModule.viewModelProvider7 = new SwitchingProvider(this.appComponentImpl, 6, 1);
        viewModelMapModule.viewModelProvider8 = new SwitchingProvider(this.appComponentImpl, 7, 1);
        viewModelMapModule.viewModelProvider9 = new SwitchingProvider(this.appComponentImpl, 8, 1);
        // Each build() makes a new module and new providers, and none of these providers is
        // wrapped in DoubleCheck.
        return viewModelMapModule;
    }
}
