package app.keys

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

/** A copy of this key set that shares no array with it ([ContactClipboardPublicKeySet.snapshot]). */
fun ContactClipboardPublicKeySet.deepCopy(): ContactClipboardPublicKeySet = snapshot()
