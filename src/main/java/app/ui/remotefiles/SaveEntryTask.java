package app.ui.remotefiles;

import com.pritabex.app.data.model.BrowseEntry;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/**
 * saveBrowseEntry's save of a downloaded remote file: {@link SaveToDownloadsSuspend} (into
 * Downloads, the location or the failure going to onSaved and onError) as the four-argument
 * function (file, session, end of the download, continuation) that ClipboardActionLambda2 kind 6
 * hands to {@link DownloadCleanupLambda}.
 */
public final class SaveEntryTask implements Function4<Object, Object, Object, Object, Object> {
    private final Function4<Object, Object, Object, Object, Object> save;

    @SuppressWarnings("unchecked")
    public SaveEntryTask(RemoteFilesViewModel viewModel, BrowseEntry entry, Function1<?, ?> onSaved, Function1<?, ?> onError, Continuation<?> continuation) {
        // The suspend save is a four-argument function on the JVM, its continuation last.
        this.save = (Function4<Object, Object, Object, Object, Object>) (Object) new SaveToDownloadsSuspend(viewModel, entry, onSaved, onError);
    }

    /** Runs the save; the caller's continuation is passed through, so a suspension of the save suspends the caller. */
    @Override
    public Object invoke(Object file, Object session, Object done, Object continuation) {
        return save.invoke(file, session, done, continuation);
    }
}
