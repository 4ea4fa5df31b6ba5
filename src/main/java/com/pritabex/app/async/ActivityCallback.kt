package com.pritabex.app.async

import app.transfer.ChooseTarget
import app.transfer.SendAction
import com.pritabex.app.service.ShareReceiverActivity

/**
 * A two-argument callback bound to an activity, its work chosen by [kind]. Kind 6 is the share
 * screen's send: the imports go to the target the user chose.
 */
class ActivityCallback(private val activity: ShareReceiverActivity, private val kind: Int) :
    Function2<ChooseTarget, SendAction, Unit> {

    override fun invoke(state: ChooseTarget, action: SendAction) {
        when (kind) {
            6 -> state.targets.find { it.deviceId == state.selectedTargetId }?.let { activity.sendImports(it, state.imports) }
        }
    }
}
