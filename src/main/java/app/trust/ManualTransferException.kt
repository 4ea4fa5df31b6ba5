package app.trust

/** A manual (contact) transfer failure; [code] is the `manual_e2e_*` error code. */
class ManualTransferException(val code: String) : Exception(code) {
    val reportName: String get() = code
}
