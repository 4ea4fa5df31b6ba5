package tasks

/** The session-guarded listing job under the name ActionCallback's folder click gives it. */
typealias GuardedTask = app.ui.files.FileSecurityCheck
