package crypto

import app.trust.ApiError
import app.trust.ManualTransferCrypto

/** A manual end-to-end check that failed, named by its code (the built [ApiError]). */
typealias E2eException = ApiError

/** The manual end-to-end checks of the first commit's accept path ([ManualTransferCrypto.ensure]). */
object E2eGuard {
    /** Throws [E2eException] with [code] unless [condition] holds. */
    fun require(code: String, condition: Boolean) = ManualTransferCrypto.ensure(code, condition)
}
