package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto

data class ManualTransferKeyEnvelope(val admission: ManualTransferAdmission, val manifest: String) {
    // Checks the manifest against the admission's manifest hash, then returns the signature bytes.
    internal fun validateManifest(): ByteArray {
        // The hash is taken over the unpacked, normalized manifest, not over the raw manifest
        // string, so both steps must run before comparing.
        val rawManifest = ManualTransferCrypto.decodeBounded(manifest, 73, 16457)
        ManualTransferCrypto.ensure("manual_e2e_manifest_invalid", ManualTransferCrypto.hex(ApprovalCrypto.sha256(rawManifest)) == admission.manifestHash)
        admission.signingBytes()
        return ManualTransferCrypto.decodeFixed(64, admission.signature)
    }
}
