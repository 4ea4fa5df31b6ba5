package app.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** A clipboard image written to the cache so it can be shared or copied by content URI. */
class StagedClipboardImage(val file: File) {
    /** The FileProvider URI of the staged file. */
    fun uri(context: Context): Uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    /** Deletes the staged file. */
    fun release() {
        file.delete()
    }
}

/** Clipboard images (DeferredTask kinds 21-23): staged in the cache, then shared or copied by URI. */
object ClipboardImages {
    /** Writes the image of clipboard item [id] to the cache's clipboard_images folder. */
    fun stageImage(context: Context, id: Long, bytes: ByteArray): StagedClipboardImage {
        val dir = File(context.cacheDir, "clipboard_images").apply { mkdirs() }
        val file = File(dir, "clipboard-$id.png")
        file.writeBytes(bytes)
        return StagedClipboardImage(file)
    }

    /** Puts the staged image on the system clipboard as a content URI. */
    fun copyToClipboard(context: Context, image: StagedClipboardImage) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, "Clipboard image", image.uri(context)))
    }
}
