package app.incoming

/** The incoming list's state, as the clipboard screen's scroll check reads it: the clips it lists. */
class IncomingState(@JvmField val clips: List<*>)
