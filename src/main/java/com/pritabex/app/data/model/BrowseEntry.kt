/*
 * One entry of a folder listing; pending is false unless set.
 */
package com.pritabex.app.data.model

data class BrowseEntry(val name: String, val path: String, val isDirectory: Boolean, val pending: Boolean = false)
