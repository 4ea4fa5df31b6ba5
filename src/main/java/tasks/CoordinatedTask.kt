package tasks

import com.pritabex.app.data.repository.ImportCoordinator

/** A task that runs on [coordinator]'s runner and counts as that coordinator's current run. */
class CoordinatedTask(
    private val coordinator: ImportCoordinator,
    private val task: suspend () -> Any?,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        coordinator.running.incrementAndGet()
        try {
            return task()
        } finally {
            coordinator.running.decrementAndGet()
        }
    }
}
