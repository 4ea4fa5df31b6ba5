package app.trust

/** How a contact key set came to be trusted: on first use, or compared out of band. */
enum class TrustLevel { Tofu, Verified }
