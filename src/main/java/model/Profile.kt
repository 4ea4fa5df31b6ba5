package model

/** A user's profile, known by the user's id. */
data class Profile(val userId: String)
