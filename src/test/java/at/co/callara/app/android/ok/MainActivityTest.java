/*
 * Robolectric tests of MainActivity's start: the operation-mode screen with its two buttons, the
 * settings menu item shown only when developer options are on, and the reader button on a device
 * without NFC hardware.
 */
package at.co.callara.app.android.ok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import harness.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Harness.start();
    }

    @Test
    public void startsOnTheModeScreenAndShowsTheMenuOnlyToDevelopers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof OperationModeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonReader).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonEmulator).getVisibility());
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // With developer options unset, the toolbar menu has no settings item.
        assertNull(toolbar.getMenu().findItem(R.id.show_settings));

        // Turning the global setting on has no effect until the menu is invalidated and the main
        // looper is idled so it is rebuilt. The item then appears without restarting the activity.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(toolbar.getMenu().findItem(R.id.show_settings));
    }

    @Test
    public void readerOnADeviceWithoutNfcReportsThatNfcIsOff() throws Exception {
        // The hardware is removed before the activity is built. The reader button still leads to a
        // ResultFragment, which shows the same message as for NFC switched off.
        Harness.removeNfcHardware();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.buttonReader).performClick();
        assertTrue(Harness.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof ResultFragment));
        assertEquals(activity.getString(R.string.msg_error_nfc_disabled),
                ((TextView) activity.findViewById(R.id.resultmsg)).getText().toString());
    }
}
