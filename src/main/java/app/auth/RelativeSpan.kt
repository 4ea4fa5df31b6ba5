package app.auth

private data class RelativeSpan(val scale: LoadingState, val count: Int, val past: Boolean)
