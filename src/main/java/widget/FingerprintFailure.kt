/*
 * A copy failure kind whose fingerprint CopyClipAction passes to Analytics.report.
 */
package widget

data class FingerprintFailure(
    val fingerprint: String,
) : CopyFailureKind {
    override fun toString(): String = "Failure(fingerprint=$fingerprint)"
}
