package app.links

import androidx.activity.result.ActivityResultLauncher

/** The document picker a share link's file is chosen with (its input: the MIME types offered). */
typealias ShareLinkLauncher = ActivityResultLauncher<Array<String>>
