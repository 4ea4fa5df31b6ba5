/*
 * Browse call naming the folder, a path within it and the operation as a string.
 */
package com.pritabex.app.data.model

data class BrowseRequestBody(val folderId: String, val relativePath: String, val operation: String)
