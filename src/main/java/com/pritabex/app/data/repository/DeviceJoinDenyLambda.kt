/*
 * Binds a join code to an action so that invoking it denies the join with the codeMismatch intent.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.DeviceJoinDenyIntent

class DeviceJoinDenyLambda(private val action: suspend (String, DeviceJoinDenyIntent) -> Unit, private val joinCode: String) {
        suspend operator fun invoke() = action(joinCode, DeviceJoinDenyIntent.codeMismatch)
    }
