package app.images

import app.clipboard.FileSink

/** The pending save of a clipboard image: the document creator its PNG is written through. */
typealias PendingImageCopy = FileSink
