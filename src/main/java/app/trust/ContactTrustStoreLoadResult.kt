/*
 * Pairs a load status with the trust record, which defaults to null.
 */
package app.trust

data class ContactTrustStoreLoadResult(
    val status: LoadState,
    val record: ContactTrustRecord? = null,
)
