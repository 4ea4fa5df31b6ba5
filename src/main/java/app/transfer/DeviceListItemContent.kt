package app.transfer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.contacts.Contact
import app.ui.contacts.ContactListRow
import com.pritabex.app.data.db.CachedDevice

/**
 * The rows of a pick list. A contact (the contacts section, ContactGrantLambda kind 3) whose user
 * id is [selection] is highlighted, and a click hands the contact to [onSelectionChange]; a device
 * (the share target's devices, deviceListItems) shows a radio button that is on when its id is
 * [selection], and a click on the row or the button hands the device to [onSelectionChange].
 * Called as a lazy list's item content: scope, index, composer, change flags.
 */
class DeviceListItemContent(
    private val items: List<*>,
    private val selection: String?,
    private val onSelectionChange: (Any?) -> Unit,
) : (Any?, Any?, Any?, Any?) -> Any? {

    /** deviceListItems' order: the rows, what a click picks, the id of the picked row. */
    @Suppress("UNCHECKED_CAST")
    constructor(items: List<*>, onSelect: (Nothing) -> Unit, selectedKey: String) :
        this(items, selectedKey, onSelect as (Any?) -> Unit)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val row: @Composable () -> Unit = when (val item = items[(p2 as Number).toInt()]) {
            is CachedDevice -> {
                {
                    Row(
                        Modifier.fillMaxWidth().clickable { onSelectionChange(item) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = item.deviceId == selection, onClick = { onSelectionChange(item) })
                        Text(item.deviceName ?: item.deviceId)
                    }
                }
            }
            else -> {
                val contact = item as Contact
                { ContactListRow(contact, contact.contactUserId == selection) { onSelectionChange(contact) } }
            }
        }
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(p3 as Composer, 0)
        return Unit
    }
}
