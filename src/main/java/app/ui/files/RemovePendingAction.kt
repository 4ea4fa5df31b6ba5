/*
 * Runs an action only if the pending-action entry for the scope's key still holds this scope's
 * token. Mode 0 also removes the entry first. Other modes leave the entry in place but also
 * require the scope's account to be the current identity.
 */
package app.ui.files

class RemovePendingAction(
    private val viewModel: FilesViewModel,
    private val scope: ActionScope,
    private val action: () -> Unit,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                if (viewModel.pendingActions[scope.key] == scope.token) {
                    viewModel.pendingActions.remove(scope.key)
                    action()
                }
            }

            else -> {
                if (viewModel.pendingActions[scope.key] == scope.token && viewModel.tokenStore.isIdentityCurrent(scope.account)) {
                    action()
                }
            }
        }
    }
}
