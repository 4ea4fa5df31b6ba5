/*
 * Persists one prepared device grant as JSON through caller-supplied read and commit functions,
 * and verifies each write by reading it back. A failed or mismatched commit marks storage broken,
 * after which readGrant refuses to run.
 */
package app.trust

import com.google.gson.Gson
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant

class DeviceGrantStore(
    private val read: () -> String?,
    private val commit: (String?) -> Boolean,
) {
    val gson = Gson()

    // Set once a commit fails; later reads are refused.
    private var storageBroken = false

    fun readGrant(): PreparedContactDeviceGrant? {
        check(!storageBroken) { "Device approval storage is unavailable" }
        val encoded = read() ?: return null
        require(encoded.isNotEmpty() && encoded.length <= 16_384)
        return checkNotNull(gson.fromJson(encoded, PreparedContactDeviceGrant::class.java)).also { it.validate() }
    }

    /**
     * Consumes the stored grant: it must equal expected by equals, and then it is cleared by
     * committing null.
     */
    fun requireMatches(expected: PreparedContactDeviceGrant) {
        require(readGrant() == expected)
        commitState(null)
    }

    fun commitState(encoded: String?) {
        try {
            check(commit(encoded) && read() == encoded)
        } catch (error: Exception) {
            storageBroken = true
            throw error
        }
    }
}
