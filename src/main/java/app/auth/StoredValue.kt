package app.auth

/** A string read from storage; empty counts as absent ([com.pritabex.app.data.repository.ClipboardResultUpdater] kind 4). */
class StoredValue(@Volatile var value: String?)
