package com.pritabex.app.data.repository

/** The listing step under the name ActionCallback's folder click gives it. */
typealias RemoteFilesComponents = ListingCoroutine
