package com.pritabex.app.data.repository

/*
 * The names FilesContentLambda (the Files tab's column) gives to built types.
 */

/** The kind of a secure-share draft (text, image or file). */
typealias ImportKind = ClipboardItemType

/** One contact file offer as the relay lists it. */
typealias ContactFileOffer = TransferRecord

/** A transfer answer still held by the Files tab; the column only tests whether there is one. */
typealias PriorityContentResponse = Any

/** The error-code rules of [ApiErrors] by the names the Files tab's notices use. */
object TransferErrors {
    /** The trailing "[code]" or "[code; HTTP nnn]" of a stored error message; group 1 is the code. */
    val bracketCodePattern: Regex get() = ApiErrors.ErrorCodeRegex

    /** The codes that mean this device's own file keys must be set up or approved first. */
    val manualE2eKeyCodes: Set<String> get() = ApiErrors.LocalKeySetupCodes
}
