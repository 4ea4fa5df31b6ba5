package app.ui.compose

import app.ui.components.PritaBexStatusKind

/** What a device row shows: its name, an id suffix for duplicate names, status, and whether it can be toggled or removed. */
data class DeviceItemState(
    val deviceName: String,
    val subtitle: String?,
    val statusText: String,
    val status: PritaBexStatusKind,
    val toggleEnabled: Boolean,
    val showAction: Boolean,
)
