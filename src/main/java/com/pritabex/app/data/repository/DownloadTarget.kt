package com.pritabex.app.data.repository

/** The step a transfer failed in (`app.transfer.DeferredAction` kind 28). */
typealias DownloadTarget = ImportStatus
