package app.injection;

import java.util.Collections;
import java.util.Map;

import dagger.internal.LazyClassKeyMap;

/**
 * Holds the nine providers that ViewModelComponentBuilderImpl.build() assigns. Every field is null
 * until that has run.
 */
public final class ViewModelMapModule extends ViewModelEntryPoints {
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
        // Keys must stay distinct, because Map.put on a repeated key would silently replace the
        // earlier provider.
        viewModels.put("g7.w2", switchingProvider);
        viewModels.put("i7.c1", this.viewModelProvider2);
        viewModels.put("j7.b0", this.viewModelProvider3);
        viewModels.put("k7.a4", this.viewModelProvider4);
        viewModels.put("l7.x", this.viewModelProvider5);
        viewModels.put("m7.k1", this.viewModelProvider6);
        viewModels.put("n7.e0", this.viewModelProvider7);
        viewModels.put("o7.b2", this.viewModelProvider8);
        viewModels.put("l7.r0", this.viewModelProvider9);
        // The map always has nine entries here, so callers get a read-only view wrapped in a new
        // LazyClassKeyMap on each call.
        Map map = viewModels.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(viewModels);
        return LazyClassKeyMap.of(map);
    }
}
