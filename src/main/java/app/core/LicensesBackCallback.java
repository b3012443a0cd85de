/*
 * Back-navigation callback built on ListenerRegistry; dispatch forwards to the activity's back().
 */
package app.core;

import net.renvezo.appbatterytools.LicensesActivity;

public final class LicensesBackCallback extends ListenerRegistry {

	public final LicensesActivity activity;

	public LicensesBackCallback(LicensesActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void dispatch() {
		activity.back();
	}
}
