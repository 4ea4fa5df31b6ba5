/*
 * A LifecycleOwner that also supplies a BackPressedDispatcher for handling back presses.
 */
package app.analytics.log;

import androidx.lifecycle.LifecycleOwner;

public interface OnBackPressedOwner extends LifecycleOwner {

    BackPressedDispatcher getOnBackPressedDispatcher();
}
