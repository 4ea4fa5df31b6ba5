// Copied from androidx.work:work-runtime 2.10.3: WorkForegroundUpdater.setForegroundAsync's lambda with
// Processor.startForeground, SystemForegroundDispatcher.createStartForegroundIntent/createNotifyIntent inlined.
package app.trust

import android.content.Context
import android.content.Intent
import androidx.work.impl.foreground.SystemForegroundService
import java.util.UUID

/**
 * Only case 1 does work and returns null when done; any other case also returns null. Case 1 takes
 * an updater, a work id, foreground info and a context, in that order.
 */
internal fun contactSyncLibraryCase(caseIndex: Int, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?): Any? = when (caseIndex) {
		1 -> {
			val updater = arg1 as c3.p_2
			val id = arg2 as UUID
			val info = arg3 as s2.q_2
			val context = arg4 as Context
			val idStr = id.toString()
			val workSpec = updater.c.getWorkSpec(idStr)
			// Work with no stored spec, or whose state passes a(), ends in IllegalStateException,
			// whose message says the foreground request must complete before the work returns its
			// Result.
			if (workSpec == null || workSpec.state.a()) {
				throw IllegalStateException(
					"Calls to setForegroundAsync() must complete before a ListenableWorker"
							+ " signals completion of work by returning an instance of "
							+ "Result."
				)
			} else {
				val processor = updater.b
				// Under processor.k, the entry removed from g is put into f, so the two maps
				// change together.
				synchronized(processor.k) {
					s2.z.d()
						.e(t2.d_2.l, "Moving WorkSpec ($idStr) to the foreground")
					val started = processor.g.remove(idStr) as t2.e0?
					if (started != null) {
						// The wake lock tagged ProcessorForegroundLck is created and acquired only
						// while processor.a is null, then kept there for later moves.
						if (processor.a == null) {
							val wakeLock =
								c3.m_2.a(processor.b, "ProcessorForegroundLck")
							processor.a = wakeLock
							wakeLock.acquire()
						}
						processor.f[idStr] = started
						val intent = a3.b_2.a(
							processor.b,
							io.sentry.config.a_2.r(started.a),
							info
						)
						processor.b.startForegroundService(intent)
					}
				}
				val ids = io.sentry.config.a_2.r(workSpec)
				// This notify intent is always sent. It carries the notification id, the service
				// type, the notification, and the work spec's id and generation to
				// SystemForegroundService.
				val intent = Intent(context, SystemForegroundService::class.java)
				intent.action = "ACTION_NOTIFY"
				intent.putExtra("KEY_NOTIFICATION_ID", info.a)
				intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", info.b)
				intent.putExtra("KEY_NOTIFICATION", info.c)
				intent.putExtra("KEY_WORKSPEC_ID", ids.a)
				intent.putExtra("KEY_GENERATION", ids.b)
				context.startService(intent)
				null
			}
		}
	else -> null
}
