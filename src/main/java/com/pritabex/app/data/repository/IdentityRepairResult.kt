package com.pritabex.app.data.repository

/** The outcome of a contact identity repair: [ServiceSuccess] or [FailureResult]. */
typealias IdentityRepairResult = ContactClipboardSecurityOperation
