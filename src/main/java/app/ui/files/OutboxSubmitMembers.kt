package app.ui.files

// The names OutboxSubmitLambda (the own-file-keys approval submitted from the Files tab) calls.

/**
 * The Files tab's own-file-keys state after a submitted approval: [kind] 2 once the file keys were
 * imported (the keys-differ review it answered is closed), 3 once receive setup finished (file
 * security is on).
 */
internal class FilesStateLambda(private val viewModel: FilesViewModel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            2 -> {
                viewModel.refusedRequest = null
                viewModel.keysDiffer.value = false
            }
            3 -> viewModel.onSecurityReady()
        }
    }
}
