package com.pritabex.app.data.repository

/**
 * A join request approved with a key grant whose pairing code the approving user is shown to
 * compare on the joining device (`app.async.SuspendAction` kind 8 marks it reviewed); [request] is
 * the join request's id.
 */
class HandoffStatus(val request: String)
