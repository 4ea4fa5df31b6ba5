/*
 * Send state listing cached target devices and share imports, with an optional selected target id
 * that may be null.
 */
package app.transfer

import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.SecureShareImportMetadata

data class ChooseTarget(
    val selectedTargetId: String?,
    val targets: List<CachedDevice>,
    val imports: List<SecureShareImportMetadata>,
) : SendState
