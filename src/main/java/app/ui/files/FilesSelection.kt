/*
 * Identifies a selected files item by tab, id, owning account and numeric generation.
 */
package app.ui.files

import app.auth.Account

data class FilesSelection(
  val tab: Int,
  val id: String,
  val owner: Account,
  val generation: Long,
)
