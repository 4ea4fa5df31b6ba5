package com.pritabex.app.data.repository

/**
 * How an own-file-keys approval ended: the request it answered and whether this phone was
 * approved before receive setup ran (ContactSyncLambda case 13).
 */
class ApprovalResult(val request: Any?, val phoneApproved: Boolean)
