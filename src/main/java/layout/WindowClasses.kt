package layout

/** Window width class the layout is chosen by. */
enum class CloseIcon { Compact, Medium, Expanded }

enum class NavigationLayout { BottomBar, Rail }

enum class PaneMode { Single, ListDetail }

enum class HingeOrientation { None, Vertical, Horizontal }

enum class HingeOcclusion { None, Full }
