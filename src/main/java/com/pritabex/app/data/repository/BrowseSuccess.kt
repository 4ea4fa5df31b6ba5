package com.pritabex.app.data.repository

/**
 * The successful outcome of a remote-browse step, carrying its value (a device list, a folder
 * listing, a browse status or the downloaded file); [Failure] is the other outcome.
 */
data class BrowseSuccess<T>(val value: T) : TransferComponent
