/*
 * Exposes the key-set extension as a plain object method.
 */
package keys

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import mapping.toPublicKeySet

/** Maps the relay's key sets ([mapping.toPublicKeySet]). */
object KeySetMapper {
    /**
     * Whatever decoding or validate() throws reaches the caller, since nothing here catches it.
     */
    fun toPublicKeySet(response: ContactClipboardKeySetResponse): ContactClipboardPublicKeySet = response.toPublicKeySet()
}
