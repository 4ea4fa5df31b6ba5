package app.ui.contacts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/**
 * The fixed rows of the contacts list that ContactGrantLambda kind 3 reads from ComposableSingletons
 * (its lambda11 and lambda15 to lambda19, whose bodies the listed ComposableSingletons.java does not hold).
 */
object ContactsListLabels {
    /** The progress row shown while the list refreshes. */
    val composableLambda11: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth().testTag("contacts-refreshing"))
    }

    /** The row shown when the search leaves no rows. */
    val composableLambda15: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.contacts_no_results))
    }

    /** The contacts section's title. */
    val composableLambda16: @Composable LazyItemScope.() -> Unit = {
        ContactsSectionTitle(stringResource(R.string.contacts_section_contacts))
    }

    /** The incoming invitations section's title. */
    val composableLambda17: @Composable LazyItemScope.() -> Unit = {
        ContactsSectionTitle(stringResource(R.string.contacts_section_incoming))
    }

    /** The sent invitations section's title. */
    val composableLambda18: @Composable LazyItemScope.() -> Unit = {
        ContactsSectionTitle(stringResource(R.string.contacts_section_outgoing))
    }

    /** The shared folders section's title. */
    val composableLambda19: @Composable LazyItemScope.() -> Unit = {
        ContactsSectionTitle(stringResource(R.string.contacts_section_shared_folders))
    }
}
