/*
 * Pairs a ChangeKind with a ContactTrustRecord so both return as one value.
 */
package app.trust

data class ContactTrustMutationResult(val mutation: ChangeKind, val record: ContactTrustRecord)
