package app.settings

/** Step of the delete-account dialogs: the warning, the e-mail entry, then the e-mailed code. */
enum class DeleteStep { NONE, INFO, PASSWORD, CONFIRM }
