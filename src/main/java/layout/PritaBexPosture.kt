/*
 * Describes a device hinge; the all-default value means no hinge is present.
 */
package layout

import android.graphics.Rect

data class PritaBexPosture(
    val hingeOrientation: HingeOrientation = HingeOrientation.None,
    val hingeOcclusion: HingeOcclusion = HingeOcclusion.None,
    val hingeBounds: Rect? = null,
)
