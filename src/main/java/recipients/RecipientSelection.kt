package recipients

import com.pritabex.app.data.db.CachedDevice

/** The devices a clipboard send goes to, chosen from the loaded recipients (androidx.room.f_2 case 1). */
object RecipientSelection {
    /** Every recipient that takes clipboards, other than [currentDeviceId]. */
    fun initialSelection(reachable: Set<Any?>, recipients: List<Any?>, currentDeviceId: String): Set<String> =
        recipients.mapNotNullTo(linkedSetOf()) { (it as CachedDevice).deviceId.takeIf { id -> id in reachable && id != currentDeviceId } }

    /**
     * Keeps the chosen devices that are still recipients; a device new since [previous] is chosen
     * when it takes clipboards.
     */
    fun mergeSelection(
        selected: Set<String>,
        previous: List<Any?>,
        recipients: List<Any?>,
        reachable: Set<Any?>,
        currentDeviceId: String,
    ): Set<String> {
        val known = previous.mapTo(hashSetOf()) { (it as CachedDevice).deviceId }
        return recipients.mapNotNullTo(linkedSetOf()) {
            val id = (it as CachedDevice).deviceId
            id.takeIf { id != currentDeviceId && (id in selected || id !in known && id in reachable) }
        }
    }
}
