// Library case of f_2: room-ktx 2.6.1 CoroutinesRoom.Companion.createFlow, its flow block CoroutinesRoom$Companion$createFlow$1
// (its constructor and case 0; e_2 there is CoroutinesRoom$Companion$createFlow$1$1, the coroutineScope block).
package androidx.room

import java.util.concurrent.Callable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

    /**
     * Case 0 requires the receiver to be a FlowCollector.
     */
    constructor(
        inTransaction: Boolean,
        db: RoomDatabase,
        tableNames: Array<String>,
        callable: Callable<*>,
    ) : this(0, null, db, inTransaction, tableNames, callable)

            0 -> {
                coroutineScope(
                    e_2(
                        allow,
                        target as RoomDatabase,
                        receiver as FlowCollector<Any?>,
                        extra as Array<String>,
                        argument as Callable<*>,
                        null,
                    ),
                )
            }
