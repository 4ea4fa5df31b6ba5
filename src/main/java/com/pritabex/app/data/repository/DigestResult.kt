package com.pritabex.app.data.repository

/** Lower-case hex SHA-256 and byte count of a stream. */
data class DigestResult(val hash: String, val length: Long)
