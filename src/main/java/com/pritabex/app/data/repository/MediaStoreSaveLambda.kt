/*
 * Runs a contact sync for a device repository by calling syncContacts inside the session gate
 * opened for the given auth snapshot.
 */
package com.pritabex.app.data.repository

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import app.auth.AuthSessionSnapshot
import com.pritabex.app.R
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import app.ui.remotefiles.Analytics

/**
 * Expression body, so the result is whatever withAuthSession returns.
 */
internal suspend fun DeviceRepository.runContactSync(
    auth: AuthSessionSnapshot,
    callerContext: CoroutineContext,
    items: ArrayList<String>,
) = sessionGate.withAuthSession(auth) {
    // The same auth snapshot goes to both the gate and syncContacts.
    syncContacts(callerContext, auth, items)
}
