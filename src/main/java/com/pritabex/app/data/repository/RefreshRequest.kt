package com.pritabex.app.data.repository

import app.auth.Account

/** One poll for the latest clip of [owner], after the clip at [cursor] (ClipboardViewModel.refreshLatest). */
data class RefreshRequest(val owner: Account, val cursor: Long?)
