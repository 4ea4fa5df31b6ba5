package layout

/**
 * Every default describes no hinge, so a default posture reserves no gutter.
 */
data class PritaBexPosture(
    val hingeOrientation: HingeOrientation = HingeOrientation.None,
    val hingeOcclusion: HingeOcclusion = HingeOcclusion.None,
    val hingeBounds: AutoDownloadResult? = null,
)
