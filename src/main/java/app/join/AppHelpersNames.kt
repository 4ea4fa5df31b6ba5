package app.join

import app.trust.ApprovalCrypto
import app.trust.ContactKeyCustodyLoadResult
import app.trust.ManualTransferCrypto

// Names AppHelpers reads, on the classes that hold them under other names.

val ContactKeyCustodyLoadResult.state get() = status

val ContactKeyCustodyLoadResult.localKeySet get() = keySet

val ContactKeyCustodyLoadResult.repairIntent get() = repair

/** A join request id as AppHelpers compares and looks it up: the SHA-256 of its UTF-8 bytes, in hex. */
fun ManualTransferCrypto.fingerprint(joinRequestId: String): String =
    hex(ApprovalCrypto.sha256(joinRequestId.toByteArray(Charsets.UTF_8)))
