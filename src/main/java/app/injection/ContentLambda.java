/*
 * Packages the arguments of a mainContent call so the Compose runtime can call it again later as a
 * two-argument function taking a Composer and a changed-flags integer. The constructor captures
 * the session store, item list, banner data, the two banner callbacks and the caller's changed
 * flags. invoke replays that same call with adjusted flags.
 */
package app.injection;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import app.auth.EncryptedSessionStore;
import app.transfer.MobileNotificationRoute;

public final class ContentLambda implements Function2 {
    public final int classId;
    public final EncryptedSessionStore sessionStore;
    public final List items;
    public final MobileNotificationRoute bannerContent;
    public final String bannerTitle;
    public final Function0 onDismissBanner;
    public final Function0 onBannerAction;
    public final int changedFlags;

    public ContentLambda(EncryptedSessionStore sessionStore, List items, MobileNotificationRoute bannerContent, String bannerTitle, Function0 onDismissBanner, Function0 onBannerAction, int changedFlags, int classId) {
        this.classId = classId;
        this.sessionStore = sessionStore;
        this.items = items;
        this.bannerContent = bannerContent;
        this.bannerTitle = bannerTitle;
        this.onDismissBanner = onDismissBanner;
        this.onBannerAction = onBannerAction;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        // Case 0 and the default branch make the same mainContent call, so every classId value
        // behaves identically.
        switch (this.classId) {
            case 0:
                ((Integer) changedArg).intValue();
                // Bit 0 is ORed into the captured flags before updateChangedFlags adjusts them;
                // for example, captured flags of 6 go in as 7.
                final int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                MainContentKt.mainContent(this.sessionStore, this.items, this.bannerContent, this.bannerTitle, this.onDismissBanner, this.onBannerAction, composer, updatedFlags);
                return Unit.INSTANCE;
            default:
                ((Integer) changedArg).intValue();
                final int updatedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                MainContentKt.mainContent(this.sessionStore, this.items, this.bannerContent, this.bannerTitle, this.onDismissBanner, this.onBannerAction, composer, updatedFlags2);
                return Unit.INSTANCE;
        }
    }
}
