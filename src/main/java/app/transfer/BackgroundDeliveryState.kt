package app.transfer

/** State of the periodic background delivery work ("pritabex_sync"); the order is the one the settings row reads by ordinal. */
enum class BackgroundDeliveryState { ACTIVE, RUNNING, NOT_SCHEDULED }
