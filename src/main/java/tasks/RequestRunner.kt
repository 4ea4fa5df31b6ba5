package tasks

/**
 * Runs one block per request id at a time (the files screen's [app.ui.files.RequestRunner], keyed by
 * the id alone): a second call for the same id while one runs waits for that run's result. [onDone]
 * gets the result of the run this call started.
 */
object RequestRunner {
    suspend fun awaitResult(requestId: String, block: suspend () -> Any?, onDone: (Any?) -> Unit): Any? =
        app.ui.files.RequestRunner.execute(requestId, "", "", { block() }, onDone)
}
