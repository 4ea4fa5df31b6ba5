package app.trust

/** Status of a contact key set in local custody. */
enum class CustodyState { Ready, LegacyAlias, Missing, RepairPrepared, Unavailable }
