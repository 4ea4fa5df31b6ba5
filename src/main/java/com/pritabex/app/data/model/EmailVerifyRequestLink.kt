package com.pritabex.app.data.model

/** The verify request for an auth link: its id as the challenge, its secret as the token. */
fun EmailVerifyRequest(challengeId: String, token: String, deviceName: EmailVerifyDevice) =
    EmailVerifyRequest(authId = challengeId, secret = token, device = deviceName)
