package com.pritabex.app.data.repository

/** An identity-repair job as the repair dialog reads it: its server-side [status] ("current" once made). */
data class RepairJob(val status: String)
