/* Plays the Galaxy Store's main activity, which GalaxyStoreHooks looks up by this fixed name. */
package com.sec.android.app.samsungapps.slotpage;

import android.app.Activity;

public class GalaxyAppsMainActivity extends Activity { }
