/*
 * Checks under Robolectric that the start-on-boot setting reads as on while nothing is stored and
 * as off once set, and that app strings and a target's option label resolve from resources.
 */
package net.renvezo.appbatterytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootSettingsTest {
    @Test
    public void startOnBootDefaultsOnAndIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(BootSettings.INSTANCE.enabled(context));
        BootSettings.INSTANCE.setEnabled(context, false);
        // Read with a default of true, so false here proves setEnabled wrote the value into
        // "startup" under "start_on_boot" rather than leaving it absent.
        assertFalse(context.getSharedPreferences("startup", Context.MODE_PRIVATE).getBoolean("start_on_boot", true));
        assertFalse(BootSettings.INSTANCE.enabled(context));
    }

    @Test
    public void appResourcesLoadFromTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("App Battery Tools", context.getString(R.string.app_name));
        assertEquals(R.string.store_banner, Targets.INSTANCE.find(Targets.GALAXY_STORE).getOptions().get(0).getLabel());
    }
}
