/*
 * Produces a Boolean telling whether the calling user is unlocked, asking UserManager on every
 * call and answering false when that service is unavailable.
 */
package app.core;

import android.content.Context;
import android.os.UserManager;

public final class UserUnlockedCheck extends MemberReference implements Producer {

    public final Context context;

    public UserUnlockedCheck(Context context) {
        super(CompatHelper.class, "unlocked", "run$unlocked(Landroid/content/Context;)Z");
        this.context = context;
    }

    @Override
    public final Object produce() {
        UserManager userManager = context.getSystemService(UserManager.class);
        return Boolean.valueOf(userManager != null && userManager.isUserUnlocked());
    }
}
