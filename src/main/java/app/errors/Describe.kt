package app.errors

import android.content.Context
import com.pritabex.app.data.repository.DeliveryStatusPollingLambda

/** The pending publish's failure as the send screen shows it. */
fun DeliveryStatusPollingLambda.describe(context: Context): String = message
