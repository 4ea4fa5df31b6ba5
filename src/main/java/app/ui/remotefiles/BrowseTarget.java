package app.ui.remotefiles;

import app.auth.AuthSessionSnapshot;

// Target of a browse action; the session snapshot may be null.
public final class BrowseTarget {
    /**
     * When this is null, the resolver accepts only an empty content state.
     */
    public final AuthSessionSnapshot item;

    public BrowseTarget(AuthSessionSnapshot authSessionSnapshot) {
        this.item = authSessionSnapshot;
    }
}
