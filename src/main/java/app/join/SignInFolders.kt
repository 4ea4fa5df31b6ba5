/*
 * The sign-in steps around the e-mail code: the device's display name for the form and the
 * folder a new session is bound to (moved here from AppHelpers, whose rest is library code).
 */
package app.join

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.CreateFolderRequest
import java.util.concurrent.CancellationException

/** The name the user gave this device in the system settings, else its model name. */
fun getDeviceDisplayName(context: Context): String =
    Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)?.takeIf { it.isNotBlank() } ?: Build.MODEL

/**
 * Ensures the host's "PritaBex" folder exists and returns its id. Reuses the first listed
 * folder when present; otherwise creates "PritaBex". Returns null on any failure.
 */
suspend fun ensureFolderId(api: PritaBexApi, reportDiagnostic: (String) -> Unit): String? {
    // Cancellation is rethrown so the coroutine stops. Every other exception becomes a
    // transport diagnostic and a null result.
    val listResponse = try {
        api.getFolders()
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        reportDiagnosticSafely("list_transport", reportDiagnostic)
        return null
    }
    if (!listResponse.isSuccessful) {
        // The error body is closed before returning, because it is never read.
        listResponse.errorBody()?.close()
        reportDiagnosticSafely("list_http_${listResponse.code()}", reportDiagnostic)
        return null
    }
    // A successful response without a body is reported under its own code, separate from
    // HTTP errors.
    val folders = listResponse.body() ?: run {
        reportDiagnosticSafely("list_missing_body", reportDiagnostic)
        return null
    }
    if (folders.isNotEmpty()) {
        // Only the first listed folder is considered. If its id is null or blank, the call
        // fails and no folder is created.
        folders.first().folderId?.takeIf { it.isNotBlank() }?.let { return it }
        reportDiagnosticSafely("list_invalid_folder", reportDiagnostic)
        return null
    }

    val createResponse = try {
        api.createFolder(CreateFolderRequest("PritaBex"))
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        reportDiagnosticSafely("create_transport", reportDiagnostic)
        return null
    }
    if (!createResponse.isSuccessful) {
        createResponse.errorBody()?.close()
        reportDiagnosticSafely("create_http_${createResponse.code()}", reportDiagnostic)
        return null
    }
    // A successful create still fails if the returned id is null or blank.
    return createResponse.body()?.folderId?.takeIf { it.isNotBlank() } ?: run {
        reportDiagnosticSafely("create_invalid_body", reportDiagnostic)
        return null
    }
}

fun reportDiagnosticSafely(code: String, reportDiagnostic: (String) -> Unit) {
    // Any exception from the callback is discarded, so a failing diagnostic sink never
    // changes the caller's result.
    runCatching { reportDiagnostic(code) }
}
