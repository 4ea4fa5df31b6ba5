package com.pritabex.app.data.repository

/** How far a contact's current key set is trusted for a manual transfer. */
enum class ContactTrustMode { FirstUse, Tofu, Verified }
