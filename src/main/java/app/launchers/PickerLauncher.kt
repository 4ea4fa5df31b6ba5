package app.launchers

import app.links.ShareLinkLauncher

/** The document picker a new share link's file is picked with. */
typealias PickerLauncher = ShareLinkLauncher
