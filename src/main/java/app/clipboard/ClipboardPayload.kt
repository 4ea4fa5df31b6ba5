package app.clipboard

/**
 * A clipboard payload to send: [TextValue], [RichContent] or [ImageContent], also reachable under
 * the nested names `SendClipboardCoroutine` matches them by.
 */
sealed interface ClipboardPayload : ClipboardEvent {
    typealias TextValue = app.clipboard.TextValue
    typealias RichContent = app.clipboard.RichContent
    typealias ImageContent = app.clipboard.ImageContent
}

/** The rich bundle under the name `SendClipboardCoroutine` publishes it by. */
val RichContent.content get() = bundle
