/*
 * Holds an account together with a Long revision as a value type.
 */
package app.clipboard

import app.auth.Account

data class RecentLoad(val owner: Account, val revision: Long)
