package app.transfer

/** Marks a share send in flight, so a repeated tap starts no second send; callers lock on it. */
class SendGate {
    var inFlight: Boolean = false
}
