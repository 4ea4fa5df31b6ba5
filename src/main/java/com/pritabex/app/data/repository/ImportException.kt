package com.pritabex.app.data.repository

/** A file import's failure (code, retryable, text, HTTP status) as the import lambdas name it. */
typealias ImportException = ApiException
