/*
 * Shows one recipient's identity-trust review: the account id, then codes and messages chosen by
 * the review's trust state. Only a changed identity asks for consent, through a checkbox whose
 * value lives in a MutableState the caller owns and reads.
 */
package app.ui.files

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.repository.FileContactSecurityReview

/**
 * Everything sits in a nested Column, so the lines stack vertically even though the function is
 * already called from a ColumnScope.
 */
@Composable
private fun ColumnScope.AccountSecurityBody(
    account: FileContactSecurityReview,
    securityChallengeAccepted: MutableState<Boolean>,
) {
    Column {
        Text(stringResource(R.string.files_sec_account, account.recipientUserId))
        when (account.state) {
            // First use shows candidateCode, not currentCode.
            IdentityTrustState.FirstUse -> {
                Text(stringResource(R.string.files_sec_first_use))
                Text(stringResource(R.string.files_sec_current_candidate, account.candidateCode.toString()))
            }

            IdentityTrustState.Tofu, IdentityTrustState.Verified -> {
                Text(stringResource(R.string.files_sec_current, account.currentCode.toString()))
            }

            IdentityTrustState.Changed -> {
                Text(stringResource(R.string.files_sec_changed))
                // In the changed state, currentCode is labelled as the previous code and
                // candidateCode as the new one.
                Text(stringResource(R.string.files_sec_previous, account.currentCode.toString()))
                Text(stringResource(R.string.files_sec_new, account.candidateCode.toString()))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each tick writes straight into securityChallengeAccepted, so the caller sees
                    // the acknowledgement on its next read; this composable keeps no state of its
                    // own.
                    Checkbox(
                        checked = securityChallengeAccepted.value,
                        onCheckedChange = { securityChallengeAccepted.value = it },
                    )
                    Text(stringResource(R.string.files_sec_ack))
                }
            }

            IdentityTrustState.Unavailable -> {
                Text(stringResource(R.string.files_sec_unavailable))
            }
        }
    }
}
