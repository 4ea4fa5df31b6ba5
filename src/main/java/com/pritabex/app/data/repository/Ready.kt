/*
 * Acts as a repository marker that carries a ready clipboard end-to-end policy response.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardE2ePolicyResponse

data class Ready(val policy: ClipboardE2ePolicyResponse) : RepositoryMarker
