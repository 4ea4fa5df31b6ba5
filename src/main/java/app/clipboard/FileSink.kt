package app.clipboard

import androidx.activity.result.ActivityResultLauncher

/** The document-create launcher a saved image's file name goes to (`app.transfer.DeferredAction` kind 3). */
typealias FileSink = ActivityResultLauncher<String>
