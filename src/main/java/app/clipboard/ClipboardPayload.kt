package app.clipboard

/** A clipboard payload to send: [TextValue], [RichContent] or [ImageContent]. */
typealias ClipboardPayload = ClipboardEvent
