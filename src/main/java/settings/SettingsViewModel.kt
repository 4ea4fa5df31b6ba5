package settings

/** The settings view model, under the package name the first commit's merged lambdas import it by. */
typealias SettingsViewModel = app.settings.SettingsViewModel
