/*
 * Tags one share-link pick with its account, numeric generation and id.
 */
package app.ui.files

import app.auth.Account

internal data class ShareLinkPickerEpisode(
  val owner: Account,
  val generation: Long,
  val id: String,
)
