/*
 * Bundles what one upload needs: the encrypted wire file, its key envelope and manifest, an
 * admission header string and the envelope as a request body.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import java.io.File
import okhttp3.RequestBody

data class ManualTransferPrepared(
    val wire: File,
    val envelope: ManualTransferKeyEnvelope,
    val logical: ManualTransferEncryptedManifest,
    val admissionHeader: String,
    val envelopeBody: RequestBody,
)
