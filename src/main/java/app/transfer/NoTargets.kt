package app.transfer

/** No device can receive the share. */
object NoTargets : TargetChoice
