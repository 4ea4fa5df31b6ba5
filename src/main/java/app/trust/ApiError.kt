package app.trust

/** A manual (contact) transfer failure; [code] is the `manual_e2e_*` error code. */
class ApiError(val code: String) : Exception(code) {
    val reportName: String get() = code
}
