package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ShareLinkResponse

/** A created share link and the browser URL that carries its key fragment. */
data class ShareLinkRequest(val link: ShareLinkResponse, val url: String) {
    // The names ShareLinkCleanupStep reads.
    @JvmField val target: ShareLinkResponse = link
    @JvmField val label: String = url
}
