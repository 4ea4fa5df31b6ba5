// Library code: navigation-compose 2.9.4 (androidx.navigation.compose), the LaunchedEffect body of
// DialogHostKt.DialogHost (DialogHost$2$1), merged by R8 into ActionSuspendLambda as its default case.
package app.clipboard

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import r1.i_2
import r1.m0_2
import s1.s_2

        else -> {
            val visibleEntries = scope as State<Set<i_2>>
            val navigator: m0_2 = firstArg as s_2
            val settledEntries = secondArg as SnapshotStateList<i_2>
            // Completes entries that are neither in transition nor already settled.
            for (entry in visibleEntries.value) {
                if (!(navigator.b().e.b.value as List<*>).contains(entry) && !settledEntries.contains(entry)) {
                    navigator.b().b(entry)
                }
            }
            Unit
        }
