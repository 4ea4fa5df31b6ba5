/*
 * Pairs a picked source Uri with its ShareLinkPickerEpisode.
 */
package app.ui.files

import android.net.Uri

internal data class ShareLinkPickerSelection(
  val source: Uri,
  val episode: ShareLinkPickerEpisode,
)
