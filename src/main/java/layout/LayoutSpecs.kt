/*
 * Maps a window width class and an optional fold posture to a LayoutSpec through fixed rules.
 */
package layout

import dimens.ContentWidths

object LayoutSpecs {

    fun createLayoutSpec(
        widthClass: CloseIcon,
        posture: PritaBexPosture = PritaBexPosture(),
        allowListDetail: Boolean = false,
    ): LayoutSpec {
        // All three hinge facts must be present; the default posture has None for both and null
        // bounds, so it never reserves a gutter.
        val reservesHingeGutter =
            posture.hingeOrientation != HingeOrientation.None &&
                    posture.hingeOcclusion != HingeOcclusion.None &&
                    posture.hingeBounds != null

        val paneMode = when {
            // List-detail needs both an Expanded width and the caller's opt-in, so Compact with
            // allowListDetail true still yields Single.
            widthClass == CloseIcon.Expanded && allowListDetail -> PaneMode.ListDetail
            else -> PaneMode.Single
        }

        val navigationMode = when (widthClass) {
            CloseIcon.Compact -> NavigationLayout.BottomBar
            else -> NavigationLayout.Rail
        }

        val contentMaxWidthDp = when (widthClass) {
            CloseIcon.Expanded -> ContentWidths.expanded
            else -> ContentWidths.standard
        }.toInt()

        return LayoutSpec(
            widthClass = widthClass,
            navigationMode = navigationMode,
            paneMode = paneMode,
            contentMaxWidthDp = contentMaxWidthDp,
            reservesHingeGutter = reservesHingeGutter,
            hinge = posture,
        )
    }
}
