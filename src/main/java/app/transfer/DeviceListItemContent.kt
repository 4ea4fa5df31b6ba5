package app.transfer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import app.contacts.Contact
import app.ui.contacts.ContactListRow

/**
 * The contacts section's rows of the contacts list (ContactGrantLambda kind 3): the row of the
 * contact whose user id is [selection] is highlighted, and a click hands the contact to
 * [onSelectionChange]. Called as a lazy list's item content: scope, index, composer, change flags.
 */
class DeviceListItemContent(
    private val items: List<*>,
    private val selection: String?,
    private val onSelectionChange: (Any?) -> Unit,
) : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val contact = items[(p2 as Number).toInt()] as Contact
        val row: @Composable () -> Unit = {
            ContactListRow(contact, contact.contactUserId == selection) { onSelectionChange(contact) }
        }
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(p3 as Composer, 0)
        return Unit
    }
}
