/*
 * Sends a click to one of three MainActivity handlers, chosen by the kind byte fixed at
 * construction: 0 is refresh, 1 is reset guard, and any other value is licenses. Set activity
 * before the first click.
 */
package app.core;

import android.view.View;

import net.renvezo.appbatterytools.MainActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public MainActivity activity;
    public final byte kind;

    public ActivityClickListener(byte kind) {
        this.kind = kind;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.kind == 0) {
            MainActivity.onRefreshClick(this.activity, view);
        } else if (kind == 1) {
            MainActivity.onResetGuardClick(activity, view);
        } else {
            MainActivity.onLicensesClick(activity, view);
        }
    }
}
