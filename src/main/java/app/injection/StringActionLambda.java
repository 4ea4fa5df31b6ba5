/*
 * A zero-argument callback that navigates the captured NavController to one of two fixed routes,
 * chosen by classId.
 */
package app.injection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StringActionLambda implements Function0 {
    public final int classId;
    public final androidx.navigation.NavController navController;

    public StringActionLambda(androidx.navigation.NavController navController, int classId) {
        this.classId = classId;
        this.navController = navController;
    }

    @Override
    public final Object invoke() {
        // classId 0 goes to the settings item's title, and every other value falls to the default,
        // so an unexpected id navigates to devices instead of failing.
        switch (this.classId) {
            case 0:
                {
                    String route = SettingsNavItem.INSTANCE.title;
                    MainContentKt.navigateToRoute(this.navController, route);
                    return Unit.INSTANCE;
                }
            default:
                {
                    String route = DevicesNavItem.INSTANCE.title;
                    MainContentKt.navigateToRoute(this.navController, route);
                    return Unit.INSTANCE;
                }
        }
    }
}
