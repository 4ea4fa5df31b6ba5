package app.clipboard.crypto

import android.net.Uri
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.hilt.navigation.compose.hiltViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import app.join.JoinContent
import app.join.JoinUiState
import app.join.JoinViewModel
import app.auth.AuthApprovalInput
import app.auth.AuthLink
import app.auth.InvalidInput
import app.auth.InviteInput
import app.auth.JoinInputParser
import app.auth.PairingCodeInput
import app.auth.PhraseInput
import app.auth.WriteOutcome
import app.ui.theme.AppColors

const val DEFAULT_LEVEL = 0

/**
 * Copies [input] into a `.part` file next to [destination], syncs it and renames it into place.
 * The input is always closed and the partial file is always removed.
 */
fun atomicCopyToFile(destination: File, input: InputStream) {
    val partialDestination = File(destination.parentFile, "${destination.name}.part")
    try {
        // The existence check runs inside use, so the input is closed even when it fails. A
        // leftover .part file from an earlier attempt is overwritten by FileOutputStream.
        input.use {
            // Staging IDs are unique per attempt; an existing final file is never overwritten.
            check(!destination.exists()) { "A transfer staging ID must be unique" }
            FileOutputStream(partialDestination).use { output ->
                input.copyTo(output)
                // The data is synced before the rename, so the final name only ever appears with
                // complete contents.
                output.fd.sync()
            }
        }
        if (!partialDestination.renameTo(destination)) {
            throw IOException("Could not finish local staging")
        }
    } finally {
        // After a successful rename the .part file no longer exists, so this delete only removes
        // partial copies.
        partialDestination.delete()
    }
}

const val DEFAULT_FLAGS = 0
const val DEFAULT_MODE = 0

/** Calls [k6.n_2.a], replacing each argument whose bit is set in [defaultsMask] with null. */
fun k6.n_2.logWithDefaults(
    eventType: String,
    title: String?,
    tags: Map<String, Any>?,
    data: Map<String, Any>?,
    defaultsMask: Int,
) {
    a(
        eventType,
        if ((defaultsMask and 2) != 0) null else title,
        if ((defaultsMask and 4) != 0) null else tags,
        if ((defaultsMask and 8) != 0) null else data,
        null,
    )
}
