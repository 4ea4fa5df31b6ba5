package com.pritabex.app.ui.share

import app.auth.Account
import app.ui.files.ShareLinkPickerEpisode
import app.ui.files.ShareLinkPickerSelection
import util.Base64Encoder

/** The picker selection left once [selection] is dismissed: none while it is still [current]. */
internal fun dismissSelection(selection: ShareLinkPickerSelection, current: ShareLinkPickerSelection?): ShareLinkPickerSelection? =
    Base64Encoder.merge(selection, current)

/**
 * Whether the picker [episode] still belongs to what is mounted: it was started for the [mounted]
 * identity in the sync generation [epoch] (an episode records both when the picker opens).
 */
internal fun recorderIsActiveHost(episode: ShareLinkPickerEpisode, mounted: Account?, epoch: Long): Boolean =
    episode.owner == mounted && episode.generation == epoch
