/*
 * Pairs a tab index with the owning account for a history clear.
 */
package app.ui.files

import app.auth.Account

internal data class FileHistoryClearIntent(
  val tab: Int,
  @JvmField
  val owner: Account,
)
