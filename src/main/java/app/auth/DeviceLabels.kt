/*
 * Maps each device id to a display label, which is the trimmed name, or unknownName when the name
 * is null or blank. Names that are equal ignoring case get the platform label appended. Devices
 * that still collide also get the shortest trailing run of their id's letters and digits that
 * tells them apart.
 */
package app.auth

import java.util.Locale

/** Builds unique display labels for devices, disambiguating devices that share a name. */
internal object DeviceLabels {
    fun uniqueLabels(
        devices: List<DeviceLabelInput>,
        platformLabel: (String?) -> String,
        unknownName: String,
    ): Map<String, String> {
        val labels = mutableMapOf<String, String>()

        fun labelOf(device: DeviceLabelInput): String {
            val provided = device.name?.trim()?.takeIf { it.isNotEmpty() }
            return provided ?: unknownName
        }

        // Grouping ignores case, so "Pixel" and "pixel" collide, yet a label without a collision
        // keeps its original casing.
        val byLabel = devices.groupBy { labelOf(it).lowercase(Locale.ROOT) }
        byLabel.forEach { (_, sameLabel) ->
            if (sameLabel.size == 1) {
                labels[sameLabel[0].deviceId] = labelOf(sameLabel[0])
                return@forEach
            }
            val byPlatform = sameLabel.groupBy { platformLabel(it.platform) }
            byPlatform.forEach { (_, samePlatform) ->
                if (samePlatform.size == 1) {
                    val device = samePlatform[0]
                    labels[device.deviceId] = "${labelOf(device)} (${platformLabel(device.platform)})"
                    return@forEach
                }
                val suffixes = samePlatform.associateWith {
                    it.deviceId.filter(Character::isLetterOrDigit).lowercase(Locale.ROOT)
                }
                // Shortest id suffix (at least 4 characters where possible) that tells the devices apart.
                val maxLength = suffixes.values.maxOf { it.length }
                var length = minOf(4, maxLength)
                // For example, suffixes "ab12345" and "cd92345" share "2345", so length grows to
                // 5, giving "12345" and "92345". The loop also stops at the longest suffix even if
                // the labels are still equal.
                while (length < maxLength && suffixes.values.map { it.takeLast(length) }.toSet().size < suffixes.size) {
                    length += 1
                }
                suffixes.forEach { (device, suffix) ->
                    labels[device.deviceId] = "${labelOf(device)} (${platformLabel(device.platform)}${suffix.takeLast(length)})"
                }
            }
        }
        return labels
    }
}
