package app.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import com.pritabex.app.data.repository.DeliveryStatus

/** The recipient picker's send button label (SendButtonContent2): [SendButtonContent] of the sending flag and status. */
class SendButtonLabel(
    private val sending: Boolean,
    private val status: DeliveryStatus,
) : Function3<RowScope, Composer, Int, Unit> {
    // A compiled composable lambda takes (RowScope, Composer, Int), which is the shape this class exposes.
    private val content: @Composable RowScope.() -> Unit = { SendButtonContent(sending, status) }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Compiled, the lambda is a ComposableLambda; Kotlin's cast to Function3 would take it for a Function2.
        (content as Any as ComposableLambda).invoke(scope, composer, changed)
    }
}
