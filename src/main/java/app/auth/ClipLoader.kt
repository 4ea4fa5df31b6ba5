package app.auth

import android.content.Context

/** Loads a clip for a message of a type (ContactSyncLambda case 9 keeps what it returns). */
fun interface ClipLoader {
    fun load(context: Context, message: String, type: String): Any?
}

/** The loader its owner supplies to [ClipboardOps]. */
lateinit var clipLoader: ClipLoader

/** Loads the clip through [clipLoader]. */
fun ClipboardOps.loadClip(context: Context, message: String, type: String): Any? = clipLoader.load(context, message, type)
