package app.join

import com.pritabex.app.R

/**
 * Ends a device join that will not complete, run under the join's operation: the pending device
 * link is dropped and the form shows why. kind 0: the approved join could not be finished,
 * 1: the request is gone or expired, 2: the approval carried no usable tokens, 3: it was denied.
 */
internal class AppComponent(private val viewModel: JoinViewModel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        viewModel.tokenStore.clearPendingDeviceLink()
        val message = when (kind) {
            1 -> R.string.join_err_expired
            3 -> R.string.join_err_failed
            else -> R.string.join_err_activation_failed
        }
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isLoading = false,
            waitingForDeviceApproval = false,
            approvalStatus = null,
            error = viewModel.appContext.getString(message),
        )
    }
}
