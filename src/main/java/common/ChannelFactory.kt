package common

import channels.CacheBackend
import kotlinx.coroutines.channels.Channel

/** kotlinx.coroutines' `Channel(capacity)` factory (ChannelKt.Channel$default) under its minified name. */
object ChannelFactory {
    /** [capacity] -1 is Channel.CONFLATED; [defaults] and [onUndelivered] are the default-argument mask and its unused slot. */
    @JvmStatic
    fun create(capacity: Int, defaults: Int, onUndelivered: Any?): CacheBackend = CacheBackend(Channel(capacity))
}
