package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardKeySetResponse

/** How the own contact key set stands for a device approval. */
sealed interface ApprovalOutcome

/** Neither the server nor this device holds a key set: the approval goes on without a key grant. */
object DeviceApprovedOutcome : ApprovalOutcome

/** The key set needs a recovery that did not complete. */
object DeviceDeniedOutcome : ApprovalOutcome

/** The current key set the grant is sealed for. */
data class RecoveredKeyOutcome(val keySet: ContactClipboardKeySetResponse) : ApprovalOutcome
