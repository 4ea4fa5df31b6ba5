package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferE2eState

/** A relay E2E state and when it was fetched, in epoch seconds. */
data class CachedE2eState(val state: ManualTransferE2eState, val fetchedAt: Long)
