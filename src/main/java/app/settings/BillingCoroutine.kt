/*
 * Runs one of two suspend tasks picked by id, each ending in a write to the owner's state: billing
 * resolution through the owner's api, or a background-delivery refresh from the app context and
 * token store. Each write copies the current state value, so only the fields it names change.
 */
package app.settings

import com.pritabex.app.data.model.BillingCheckoutRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine bodies run for the Settings screen: id 0 opens billing (checkout on the
// free plan, the billing portal otherwise); any other id reloads the background
// delivery state.
internal class BillingCoroutine(
    private val id: Int,
    private val owner: SettingsViewModel
) {
    suspend fun run() {
        when (id) {
            0 -> {
                try {
                    // The plan is read once here, but the writes below reread state.value, so they
                    // build on whatever is current when the response arrives.
                    val state = owner.state.value
                    val billingResource = if (state.plan.equals("free", ignoreCase = true)) {
                        val billingCheckoutRequest = BillingCheckoutRequest()
                        val response = owner.api.createBillingCheckout(billingCheckoutRequest)
                        response.body()?.checkoutUrl
                    } else {
                        val response = owner.api.createBillingPortal()
                        response.body()?.url
                    }
                    // Whatever makes sanitizeUrl return null, the result is the unavailable
                    // message with billingUrl cleared.
                    val sanitized = UrlSanitizer.sanitizeUrl(billingResource)
                    owner.state.value = if (sanitized == null) {
                        owner.state.value.copy(
                            billingError = "Billing is temporarily unavailable. Try again.",
                            billingLoading = false,
                            billingUrl = null
                        )
                    } else {
                        // On success billingLoading is left as it was, while both failure paths
                        // set it to false.
                        owner.state.value.copy(billingError = null, billingUrl = sanitized)
                    }
                } catch (e: Exception) {
                    // Errors from either api call or from sanitizeUrl end here and get the
                    // connection message, not the unavailable one.
                    owner.state.value = owner.state.value.copy(
                        billingError = "Couldn't reach billing. Check your connection and retry.",
                        billingLoading = false,
                        billingUrl = null
                    )
                }
            }

            else -> {
                // The status read runs on the IO dispatcher, and the state write below resumes on
                // the caller's context.
                val deliveryStatus = withContext(Dispatchers.IO) {
                    readBackgroundDeliveryStatus(owner.appContext)
                }
                // lastBackgroundDeliverySucceeded is true when the preference key has never been
                // written.
                owner.state.value = owner.state.value.copy(
                    backgroundDeliveryState = deliveryStatus,
                    lastBackgroundDeliveryAt = owner.tokenStore.lastBackgroundDeliveryAt,
                    lastBackgroundDeliverySucceeded = owner.tokenStore.prefs
                        .getBoolean("last_background_delivery_succeeded", true)
                )
            }
        }
    }
}
