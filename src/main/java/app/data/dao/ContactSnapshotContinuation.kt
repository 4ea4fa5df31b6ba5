// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.data.dao

import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.db.ContactsDao
import app.data.support.ClipboardSupport
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Keeps the state of ClipboardSupport.replaceContactSnapshot across suspensions, including the
 * ContactsDao and ContactSnapshotMeta it works with.
 */
class ContactSnapshotContinuation : ContinuationImpl {
    constructor(completion: Continuation<Any?>?) : super(completion)

    public var dao: ContactsDao? = null
    public var owner: Any? = null
    public var key: Any? = null
    public var current: Any? = null
    public var other: Any? = null
    public var meta: ContactSnapshotMeta? = null
    /**
     * Holds the value or failure the suspended step resumed with, stored before re-entry.
     */
    public var result: Result<Any?> = Result.success(null)
    public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Integer.MIN_VALUE
        // Every argument is null except this, so whatever the call needs after resuming has to
        // come from the fields here.
        return ClipboardSupport.replaceContactSnapshot(null, null, null, null, null, null, this)
    }
}
