package app.util

import protocol.ManualTransferProtocol

/** The manual-transfer helpers under the name ManualTransferSyncCoroutine imports them by. */
object Base64Encoder {
    /** The manual-E2E error code of a failed relay response with HTTP status [code]. */
    fun httpErrorCode(code: Int): String = ManualTransferProtocol.errorCodeFor(code)
}
