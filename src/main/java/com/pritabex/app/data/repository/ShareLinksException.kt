package com.pritabex.app.data.repository

/** A share-link operation failed; the message is shown to the user. */
class ShareLinksException(message: String) : Exception(message)
