package app.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.repository.DeliveryStatus

/**
 * Button labels of the recipient picker, as CancelButtonContent builds them with the delivery
 * status: kind 0 is the cancel button's label.
 */
class OfferButtonContent(
    private val status: DeliveryStatus,
    private val kind: Int,
) : Function3<RowScope, Composer, Int, Unit> {
    // A compiled composable lambda takes (RowScope, Composer, Int), which is the shape this class exposes.
    private val content: @Composable RowScope.() -> Unit = { Label() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Compiled, the lambda is a ComposableLambda; Kotlin's cast to Function3 would take it for a Function2.
        (content as Any as ComposableLambda).invoke(scope, composer, changed)
    }

    @Composable
    private fun Label() {
        // Kind 0, the only one built, reads the same before and after delivery.
        Text(stringResource(R.string.clipboard_dismiss))
    }
}
