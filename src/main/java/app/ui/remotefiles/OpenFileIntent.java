/*
 * Hands a local file to another app, viewing it for kind 0 and sharing it for any other kind. Both
 * branches use a content URI from the app's FileProvider rather than a file path.
 */
package app.ui.remotefiles;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// 0 opens the file in a viewer, otherwise shares it through a chooser.
public final class OpenFileIntent implements Function0 {

    public final int kind;
    public final Context context;

    public final File file;

    public OpenFileIntent(Context context, File file, int controllerId) {
        this.kind = controllerId;
        this.context = context;
        this.file = file;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Context context = this.context;
                // The authority is the package name plus ".fileprovider" and must match a provider
                // declared for this app. getUriForFile throws IllegalArgumentException for a file
                // outside that provider's configured paths.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", this.file);
                String type = context.getContentResolver().getType(uri);
                // When the resolver knows no MIME type, the wildcard type lets any app offer to
                // handle the file.
                if (type == null) {
                    type = "*/*";
                }
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, type);
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the
                // content URI.
                intent.addFlags(1);
                context.startActivity(intent);
                return Unit.INSTANCE;
            default:
                Context context2 = this.context;
                Uri uri2 = FileProvider.getUriForFile(context2, context2.getPackageName() + ".fileprovider", this.file);
                String type2 = context2.getContentResolver().getType(uri2);
                if (type2 == null) {
                    type2 = "*/*";
                }
                Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType(type2);
                // The share intent carries the URI as the stream extra instead of as its data,
                // with only the type set.
                intent2.putExtra("android.intent.extra.STREAM", uri2);
                intent2.addFlags(1);
                // Passing a null title shows the system chooser without a custom heading, so the
                // user picks the target app each time.
                context2.startActivity(Intent.createChooser(intent2, null));
                return Unit.INSTANCE;
        }
    }
}
