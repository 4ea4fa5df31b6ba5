package files

import app.join.JoinViewModel
import retrofit2.Response
import java.io.IOException

/**
 * Kind 2: the folder membership was accepted when [response] succeeded; the pending membership is
 * cleared and sign-in goes on. A failed response throws, for the caller's catch.
 */
internal class MembershipCallback(
    private val kind: Int,
    private val response: Response<*>,
    private val viewModel: JoinViewModel,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            2 -> {
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    isLoading = false,
                    pendingMembershipFolderId = null,
                    pendingMembershipUserId = null,
                )
                viewModel._isSigningIn.value = true
            }
            else -> throw IllegalStateException("MembershipCallback has no kind $kind")
        }
    }
}
