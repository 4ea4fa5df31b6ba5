package app.ui.remotefiles;

/**
 * Subclasses produce a DetailEntry on demand. No state is kept here.
 */
public abstract class ResultProvider {
    public abstract DetailEntry provideResult();
}
