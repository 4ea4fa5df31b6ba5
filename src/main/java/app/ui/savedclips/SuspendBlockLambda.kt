package app.ui.savedclips

class SuspendBlockLambda(
    private val block: suspend () -> Any?,
    private val mode: Int
) : suspend (Any?) -> Any? {
    /**
     * The scope argument is ignored; the block runs without it.
     */
    override suspend fun invoke(scope: Any?): Any? {
        // Mode 0 discards the block's result; any other mode passes it on.
        if (mode == 0) {
            block()
            return Unit
        }
        return block()
    }
}
