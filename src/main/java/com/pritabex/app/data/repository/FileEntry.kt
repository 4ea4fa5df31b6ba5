package com.pritabex.app.data.repository

import app.auth.Account
import com.pritabex.app.data.clipboard.ContactKeyRepairIntent

/**
 * A contact identity repair the Files tab offers for review: account [id]'s key custody holds the
 * unfinished [repair] (`ReviewActionCallback` finishes it; `BackgroundTaskLambda` case 21 names it
 * `FileShareRequest`).
 */
data class FileEntry(val id: Account, val repair: ContactKeyRepairIntent)
