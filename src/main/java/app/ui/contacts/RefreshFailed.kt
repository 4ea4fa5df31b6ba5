/*
 * Event carrying a refresh failure; StateReducer handles it through onRefreshFailed.
 */
package app.ui.contacts

import app.contacts.InviteFailure

data class RefreshFailed(val failure: InviteFailure) : JoinUiState
