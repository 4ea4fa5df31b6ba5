package fragment.errors

import androidx.fragment.app.Fragment

/**
 * 带有片段的特定异常
 * @param fragment Fragment
 */
abstract class FragmentException(
	val fragment: Fragment,message : String?
) : RuntimeException(message)
