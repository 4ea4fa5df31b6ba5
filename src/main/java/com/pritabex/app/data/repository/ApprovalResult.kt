package com.pritabex.app.data.repository

import app.auth.Account
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse

/**
 * An approval of this account's own file keys as the Files tab reviews it: [account]'s approval
 * [request] (the [FileKeyConfirmation] that `confirmFileKeys` answers), the pairing [code] this phone shows and the [comparedCode] the user confirmed, the
 * [note] the review carries, the device [grant] once one was issued, and whether this phone was
 * [approved] before receive setup ran. The first commit names this one type `ApprovalResult`
 * (ReviewActionCallback2, OutboxSubmitLambda, ContactSyncLambda case 13) and `ContactItemState`
 * (FilesScreenButtons, ScreenSlotLambda case 2, FileApprovalCodeText): ScreenSlotLambda and
 * FilesScreenButtons hand their `ContactItemState` to ReviewActionCallback2 as its `ApprovalResult`.
 */
data class ApprovalResult(
    val account: Account,
    val request: Any?,
    val code: String?,
    val comparedCode: String?,
    val note: String?,
    val grant: ContactClipboardDeviceGrantResponse?,
    val approved: Boolean,
) {
    /** ContactSyncLambda case 13's name for [approved]. */
    val phoneApproved: Boolean get() = approved

    /** OutboxSubmitLambda's name for [account]: the device keys are synced for it. */
    val device: Account get() = account
}

/** The first commit's second name for [ApprovalResult]. */
typealias ContactItemState = ApprovalResult
