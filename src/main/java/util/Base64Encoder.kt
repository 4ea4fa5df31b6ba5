package util

object Base64Encoder {
    /** A notification id that stays the same for one namespace and id, across processes. */
    fun stableId(namespace: String, id: String): Int = "$namespace:$id".hashCode()

    /**
     * The share-link picker selection left once [selection] closes (the link dialog's dismiss,
     * `RefreshSettingsLambda`): none while [selection] is still the current one, else [current], so
     * a stale dialog never clears a newer pick.
     */
    @JvmStatic
    @JvmName("merge")
    internal fun merge(selection: app.ui.files.ShareLinkPickerSelection, current: app.ui.files.ShareLinkPickerSelection?): app.ui.files.ShareLinkPickerSelection? =
        if (current == selection) null else current
}
