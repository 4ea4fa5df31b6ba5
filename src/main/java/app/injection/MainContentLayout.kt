/*
 * Lays out the main screen as a full-size column with up to two banners at the top and a box below
 * them that hosts the navigation graph. The pending-approval banner appears only when items is
 * non-empty and the selected tab's title differs from the clipboard item's title. The email
 * reminder appears while isLoading is false. The same listState controller goes both to the
 * banner's action and to MainNavHost.
 */
package app.injection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.clipboard.StateUpdateAction
import app.transfer.MobileNotificationRoute
import layout.LayoutSpec
import androidx.navigation.NavHostController

/**
 * Content of the main screen: banners above the navigation host.
 */
class MainContentLayout(
    val items: List<*>,
    val selectedTab: String,
    val listState: NavHostController,
    val isLoading: MutableState<Boolean>,
    val dismissedState: MutableState<Boolean>,
    val onRefresh: () -> Unit,
    val screenState: LayoutSpec,
    val coroutineScope: MobileNotificationRoute?,
) {

    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Banner logic
            if (items.size > 0 && selectedTab != ClipboardNavItem.INSTANCE.title) {
                // The action is remembered with listState as its key, so a new one is built only
                // when a different controller is passed in.
                pendingDeviceApprovalBanner(items, remember(listState) { StringActionLambda(listState, 1) })
            }

            if (!isLoading.value) {
                // This remember has no key, so the action built on first composition keeps the
                // dismissedState captured then, even if a later instance passes in another state.
                emailReminderBanner(remember { StateUpdateAction(dismissedState, 25) })
            }

            // Navigation Host
            Box(
                modifier = Modifier.fillMaxSize().weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The box is weighted 1f, so the host gets whatever height the banners leave.
                MainNavHost(listState, onRefresh, screenState, coroutineScope)
            }
        }
    }
}
