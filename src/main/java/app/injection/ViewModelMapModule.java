/*
 * Exposes the providers of one view-model scope as a map keyed by view-model class name. Hilt's
 * view-model factory uses this map to create the requested view model. The assisted map is always
 * empty.
 */
package app.injection;

import java.util.Collections;
import java.util.Map;

import dagger.internal.LazyClassKeyMap;

public final class ViewModelMapModule extends ViewModelEntryPoints {
    /**
     * Filled by ViewModelComponentBuilderImpl.build(); each field is null before that call.
     */
    public SwitchingProvider viewModelProvider1;
    public SwitchingProvider viewModelProvider2;
    public SwitchingProvider viewModelProvider3;
    public SwitchingProvider viewModelProvider4;
    public SwitchingProvider viewModelProvider5;
    public SwitchingProvider viewModelProvider6;
    public SwitchingProvider viewModelProvider7;
    public SwitchingProvider viewModelProvider8;
    public SwitchingProvider viewModelProvider9;

    @Override
    public final Map getHiltViewModelAssistedMap() {
        return java.util.Collections.emptyMap();
    }

    @Override
    public final Map getHiltViewModelMap() {
        SwitchingProvider switchingProvider = this.viewModelProvider1;
        Map viewModels = new java.util.LinkedHashMap(9);
        // Each key must match a view model's fully qualified class name. For example, the provider
        // built with id 0 serves ClipboardViewModel.
        viewModels.put("app.clipboard.ClipboardViewModel", switchingProvider);
        viewModels.put("app.ui.contacts.ContactInviteViewModel", this.viewModelProvider2);
        viewModels.put("app.ui.compose.DeviceViewModel", this.viewModelProvider3);
        viewModels.put("app.ui.files.FilesViewModel", this.viewModelProvider4);
        viewModels.put("app.join.JoinViewModel", this.viewModelProvider5);
        viewModels.put("app.ui.remotefiles.RemoteFilesViewModel", this.viewModelProvider6);
        viewModels.put("app.ui.savedclips.SavedClipsViewModel", this.viewModelProvider7);
        viewModels.put("app.settings.SettingsViewModel", this.viewModelProvider8);
        viewModels.put("app.join.SignInViewModel", this.viewModelProvider9);
        // The map always has nine entries here, so callers get a read-only view wrapped in a new
        // LazyClassKeyMap on each call.
        Map map = viewModels.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(viewModels);
        // LazyClassKeyMap.of lets callers look up entries by Class while the keys stay strings, so
        // no view-model class is loaded just to build the map.
        return LazyClassKeyMap.of(map);
    }
}
