/*
 * Bundles a custody status with an optional local key set and an optional repair intent.
 */
package app.trust

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactKeyRepairIntent

data class ContactKeyCustodyLoadResult(
    val status: CustodyState,
    val keySet: ContactClipboardLocalKeySet?,
    val repair: ContactKeyRepairIntent?,
)
