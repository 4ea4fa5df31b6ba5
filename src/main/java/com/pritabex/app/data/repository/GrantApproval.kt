package com.pritabex.app.data.repository

import app.auth.Account
import com.pritabex.app.data.model.PendingJoinRequest

/** A join request approved with its key grant: the owner, the request and the code the user compared. */
data class GrantApproval(val account: Account, val request: PendingJoinRequest, val confirmation: String)
