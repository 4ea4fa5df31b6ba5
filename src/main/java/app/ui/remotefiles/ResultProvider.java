package app.ui.remotefiles;

/**
 * Subclasses produce a BrowseTarget on demand. No state is kept here.
 */
public abstract class ResultProvider {
    public abstract BrowseTarget provideResult();
}
