package clipboard

import capture.CapturedClip

/** A captured clip waiting to be offered instead of sent inline. */
class PendingOffer(val clip: CapturedClip)
