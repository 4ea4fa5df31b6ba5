/*
 * Decides whether a WorkSpec may run, and exposes a flow of its constraint state, by consulting a
 * fixed list of ConstraintController2 objects built once in a constructor. areConstraintsMet asks
 * every controller isConstrained, while observeConstraints picks those whose hasConstraint is true
 * and merges their track flows.
 */
package constraints

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import androidx.work.impl.model.WorkSpec
import combine.FlowArray
import controller.ConstraintController
import controller.ConstraintController2
import controller.NetworkMeteredController
import controller.NetworkNotRoamingController
import flow.ClipboardFlow
import flow.FlowCollectors
import java.util.Collections
import app.data.support.Logger
import network.ContactEntry
import network.DelayedConstraint
import network.NetworkTag
import tracker.Trackers

class WorkConstraintsTracker {
    val controllers: List<ConstraintController2>

    /**
     * The read-only view blocks edits through controllers, but changes made later to the passed
     * ArrayList still show through it.
     */
    constructor(controllers: ArrayList<ConstraintController2>) {
        this.controllers = Collections.unmodifiableList(controllers)
    }

    constructor(trackers: Trackers) {
        // listOfNotNull drops the trailing null below API 28, leaving seven controllers there and
        // eight, with DelayedConstraint last, on API 28 or higher.
        val controllers = listOfNotNull<ConstraintController2>(
            ConstraintController(trackers.batteryChargingTracker),
            ConstraintController(trackers.batteryNotLowTracker, 0.toByte()),
            ConstraintController(trackers.storageNotLowTracker, '\u0000'),
            ConstraintController(trackers.networkStateTracker, 2),
            ConstraintController(trackers.networkStateTracker, 3),
            NetworkNotRoamingController(trackers.networkStateTracker),
            NetworkMeteredController(trackers.networkStateTracker),
            if (Build.VERSION.SDK_INT >= 28) {
                val manager = trackers.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                DelayedConstraint(manager)
            } else null,
        )

        this.controllers = controllers
    }

    fun areConstraintsMet(workSpec: WorkSpec): Boolean {
        val constrainedBy = mutableListOf<ConstraintController2>()

        for (i in controllers) {
            if (i.isConstrained(workSpec)) {
                constrainedBy.add(i)
            }
        }

        if (constrainedBy.isNotEmpty()) {
            Logger.get().debug(NetworkTag.TAG, "Work ${workSpec.id} constrained by ${
                constrainedBy.joinToString(transform = ContactEntry.controllerName)
            }")
        }

        // True only when no controller reports a constraint, which includes the case of an empty
        // controller list.
        return constrainedBy.isEmpty()
    }

    fun observeConstraints(spec: WorkSpec): ClipboardFlow {
        val constraints = spec.constraints

        val affectedTrackers = mutableListOf<ConstraintController2>()

        for (controller in controllers) {
            if (controller.hasConstraint(spec)) {
                affectedTrackers.add(controller)
            }
        }

        // Each matching controller contributes one flow; these are combined into a single flow,
        // and distinctUntilChanged drops repeated equal values.
        return affectedTrackers.map { it.track(constraints) }.toTypedArray<ClipboardFlow>()
            .let { FlowCollectors.distinctUntilChanged(FlowArray(it, 1)) }
    }
}
