package com.pritabex.app.data.repository

import app.auth.AuthSessionSnapshot
import java.io.File

/** The local copy of the inbox file [fileId] for [owner], downloaded first when there is none. */
suspend fun FileRepository.resolveIncomingFile(fileId: String, owner: AuthSessionSnapshot): File = runIoBlock(fileId, owner)

/** [resolveIncomingFile] under the name the save-as lambda uses for it. */
suspend fun FileRepository.downloadFile(fileId: String, owner: AuthSessionSnapshot): File? = runIoBlock(fileId, owner)
