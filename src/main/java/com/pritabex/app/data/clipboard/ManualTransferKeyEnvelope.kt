package com.pritabex.app.data.clipboard

import app.trust.ManualTransferCrypto

data class ManualTransferKeyEnvelope(val admission: ManualTransferAdmission, val manifest: String) {
    // Checks the manifest against the admission's manifest hash, then returns the signature bytes.
    internal fun validateManifest(): ByteArray {
        // The hash is taken over the unpacked, normalized manifest, not over the raw manifest
        // string, so both steps must run before comparing.
        val rawManifest = ManualTransferCrypto.normalize(ManualTransferCrypto.unpack(manifest, 73, 16457))
        ManualTransferCrypto.verify("manual_e2e_manifest_invalid", ManualTransferCrypto.hash(rawManifest) == admission.manifestHash)
        admission.signingBytes()
        return ManualTransferCrypto.truncate(64, admission.signature)
    }
}
