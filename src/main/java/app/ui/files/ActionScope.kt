package app.ui.files

import app.auth.Account

/** A claimed request slot of the files screen: its key, the token that makes it current, and its account. */
class ActionScope(val key: String, val token: Long, val account: Account)
