package layout

data class LayoutSpec(
    val widthClass: CloseIcon,
    val navigationMode: NavigationLayout,
    val paneMode: PaneMode,
    val contentMaxWidthDp: Int,
    val reservesHingeGutter: Boolean,
    val hinge: PritaBexPosture,
) {
    /**
     * Prints the name PritaBexLayoutSpec rather than the class name, with fields in constructor
     * order.
     */
    override fun toString(): String =
        "PritaBexLayoutSpec(widthClass=$widthClass, navigationMode=$navigationMode, paneMode=$paneMode" +
                ", contentMaxWidthDp=$contentMaxWidthDp, reservesHingeGutter=$reservesHingeGutter, hinge=$hinge)"
}
