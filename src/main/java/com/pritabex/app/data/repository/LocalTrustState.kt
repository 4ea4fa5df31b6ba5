package com.pritabex.app.data.repository

/**
 * How far this device trusts a contact's key set. The order is relied on: ManualTransferSuspendAction
 * approves ordinal 0, lets 1 and 3 pass and rejects 2 and 4.
 */
enum class LocalTrustState { FirstUse, Tofu, Unavailable, Verified, Changed }
