package com.pritabex.app.data.repository

/** One sealed import chunk: its nonce and the AES-GCM ciphertext with the tag appended. */
class EncryptedChunk(val iv: ByteArray, val tag: ByteArray)
