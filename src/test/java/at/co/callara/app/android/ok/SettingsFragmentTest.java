/*
 * Robolectric test of the settings screen opened from the toolbar's developer-only menu item. It
 * covers editing the server and CPS URL preferences and reading them back through BaseFragment's
 * getters. It also covers resetting both to DEFAULT and hiding all three preferences once
 * developer options are off. open() and back() idle the main looper so fragment changes are
 * applied before the current screen is read.
 */
package at.co.callara.app.android.ok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import harness.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Both preferences show this value after setURLs("", null) and again after a reset.
     */
    private static final String DEFAULT = "https://rest-server.example";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Harness.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void editsResetsAndHidesTheServerURLs() {
        // Cleared URLs make both preferences show DEFAULT, as the asserts below check.
        Harness.setURLs("", null);
        developerOptions(1);
        MenuItem item = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.show_settings);

        SettingsFragment settings = open(item);
        EditTextPreference server = settings.findPreference(activity.getString(R.string.server_url_key));
        EditTextPreference cps = settings.findPreference(activity.getString(R.string.cps_url_key));
        assertTrue(server.isVisible() && cps.isVisible());
        assertEquals(DEFAULT, server.getText());
        assertEquals(DEFAULT, cps.getText());
        server.setText("http://set.example");
        cps.setText("http://cps.example");

        // Values set in the preferences are what the mode screen's getServerURL() and getCPSURL()
        // return afterwards.
        BaseFragment mode = back();
        assertEquals("http://set.example", mode.getServerURL());
        assertEquals("http://cps.example", mode.getCPSURL());

        settings = open(item);
        server = settings.findPreference(activity.getString(R.string.server_url_key));
        assertEquals("http://set.example", server.getText());
        // The reset preference restores both URLs to DEFAULT.
        settings.findPreference(activity.getString(R.string.reset_preferences_key)).performClick();
        mode = back();
        assertEquals(DEFAULT, mode.getServerURL());
        assertEquals(DEFAULT, mode.getCPSURL());

        developerOptions(0); // the menu is hidden now; the item taken earlier still opens the screen
        // Once developer options are off, the screen still opens, but all three preferences are
        // hidden.
        settings = open(item);
        for (int key : new int[]{R.string.server_url_key, R.string.cps_url_key, R.string.reset_preferences_key}) {
            Preference p = settings.findPreference(activity.getString(key));
            assertFalse(p.isVisible());
        }
    }

    private void developerOptions(int on) {
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, on);
        // Writing the setting alone does not change the menu. Invalidating it and idling the
        // looper lets the menu rebuild.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsFragment open(MenuItem item) {
        // true means the activity handled the item and showed the settings screen.
        assertTrue(activity.onOptionsItemSelected(item));
        return (SettingsFragment) current();
    }

    private BaseFragment back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back must return to OperationModeFragment; any other screen fails the cast.
        return (OperationModeFragment) current();
    }

    private Fragment current() {
        // Idling commits pending fragment transactions before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }
}
