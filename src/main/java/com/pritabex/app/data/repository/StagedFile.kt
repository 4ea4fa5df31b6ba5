package com.pritabex.app.data.repository

/**
 * One picked file of a multi-file import (StageSharedFiles): its display name, the Uri it was
 * picked as, and how its content is opened (a [ContentStreamSupplier], a raw Function0 giving the
 * InputStream).
 */
class StagedFile(val displayName: String, val contentUri: String, val openStream: () -> Any?)
