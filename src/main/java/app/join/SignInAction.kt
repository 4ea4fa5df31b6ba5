/*
 * Works as a no-argument callback whose kind picks the job: kind 0 builds an API client for the
 * link's server, bound to the store's current auth session. Any other kind saves the link as the
 * pending device link, starts waiting for its approval and returns the link it replaced.
 */
package app.join

import app.auth.PendingRequest

class SignInAction(
    private val owner: JoinViewModel,
    private val link: PendingRequest,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> return owner.issuerBoundApiFactory.create(link.serverUrl, owner.tokenStore.currentAuthSession(), false)
            else -> {
                val existing =
                    owner.tokenStore.pendingDeviceLink?.takeIf { it.requestId != link.requestId }
                val store = owner.tokenStore
                // The whole edit is built and applied while store.lock is held, so writers sharing
                // that lock see all seven fields change together.
                synchronized(store.lock) {
                    store.prefs.edit().putString("pending_device_link_server_url", link.serverUrl)
                        .putString("pending_device_link_request_id", link.requestId)
                        .putString("pending_device_link_poll_token", link.pollToken)
                        .putString("pending_device_link_folder_id", link.folderId)
                        .putString("pending_device_link_device_id", link.deviceId)
                        .putString("pending_device_link_device_name", link.deviceName)
                        .putString("pending_device_link_wrap_secret", link.wrapSecret).apply()
                }
                owner.startWaitingForApproval(link)
                return existing
            }
        }
    }
}
