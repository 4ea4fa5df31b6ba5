package app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/** Label of the accept-invite dialog's accept button ([InviteAcceptButtonContent]). */
val inviteAcceptLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.contacts_accept)) }
