/*
 * Carries the owning account, the recipient user id and a string generation for a contact file
 * pick.
 */
package app.ui.files

import app.auth.Account

internal data class ContactFilePickerIntent(
  val owner: Account,
  val recipientUserId: String,
  val generation: String,
)
