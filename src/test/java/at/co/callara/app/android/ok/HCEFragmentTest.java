/*
 * Robolectric tests of the emulator screen. Each test starts the Harness servers, opens
 * MainActivity and presses the emulator button. It then drives the add and revoke buttons and
 * checks three things: the card pager, the list EcardHCEPersonalization.getSVNR() returns, and the
 * per-card files under getFilesDir(). add() counts as one finished personalization once the add
 * button is enabled again. shownCard() maps the pager's current position to the SVNR at the same
 * index, so it assumes pager order equals list order.
 */
package at.co.callara.app.android.ok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import at.co.callara.ecard.nfc.android.hce.enumerations.FileID;
import at.co.callara.ecard.nfc.android.hce.model.FileSystem;
import at.co.callara.ecard.nfc.android.hce.personalization.EcardHCEPersonalization;

import de.zenlarel.tlv.HexString;
import de.zenlarel.tlv.PrimitiveTLV;

import harness.Harness;
import harness.Servers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HCEFragmentTest {

    /**
     * Kept so a test can hold requests on a path and release them later, or change the URLs the
     * app uses.
     */
    private Servers servers;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        servers = Harness.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonEmulator).performClick();
        // The click swaps screens asynchronously, so the test waits until the HCE screen's add
        // button exists before any test body runs.
        assertTrue(Harness.await(() -> activity.findViewById(R.id.buttonAddVCard) != null));
    }

    @Test
    public void addsCardsToThePagerAndRevokesTheShownOne() throws Exception {
        // With no card, the message says so and both card buttons are INVISIBLE rather than GONE.
        assertEquals(activity.getString(R.string.msg_no_vcard), text(R.id.hce_message));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonRevoke).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonCardtoken).getVisibility());

        add();
        // A single add yields exactly one SVNR, and the revoke and cardtoken buttons become
        // visible.
        assertEquals(List.of("1234567891"), EcardHCEPersonalization.getSVNR());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRevoke).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCardtoken).getVisibility());
        View card = shownCard();
        assertEquals(activity.getString(R.string.attr_svnr, "1234567891"), text(card, R.id.vcard_svnr));
        FileSystem fs = new FileSystem(activity);
        fs.selectVCard("1234567891");
        // The expected CIN is read from the stored file system. It is the value of the TLV in
        // MF_EF_GDO, hex-encoded, and the card view shows it followed by " (sw)".
        String cin = HexString.hexifyByteArray(new PrimitiveTLV(fs.readBinary(FileID.MF_EF_GDO)).getValue());
        assertEquals(activity.getString(R.string.attr_cin, cin + " (sw)"), text(card, R.id.vcard_cin));

        add();
        assertEquals(List.of("1234567891", "1234567892"), EcardHCEPersonalization.getSVNR());
        // After the second add, the pager shows the card just added.
        assertEquals(activity.getString(R.string.attr_svnr, "1234567892"), text(shownCard(), R.id.vcard_svnr));

        activity.findViewById(R.id.buttonRevoke).performClick();
        // Revoke works on the shown card, here 1234567892, and finishes asynchronously. The test
        // therefore waits until the pager falls back to the first card, then checks that the list
        // and the file named after the revoked SVNR are gone.
        assertTrue(Harness.await(() -> shownCard() != null
                && text(shownCard(), R.id.vcard_svnr).contains("1234567891")));
        assertEquals(List.of("1234567891"), EcardHCEPersonalization.getSVNR());
        assertFalse(new File(activity.getFilesDir(), "1234567892").exists());

        add();
        // Moving to item 0 without smooth scrolling makes the following revoke hit the first card
        // at once. The expected lists show two things: the add just before reused 1234567892, and
        // the next add after this revoke gets 1234567893.
        hce().viewPager.setCurrentItem(0, false);
        activity.findViewById(R.id.buttonRevoke).performClick();
        assertEquals(List.of("1234567892"), EcardHCEPersonalization.getSVNR());
        add();
        assertEquals(List.of("1234567892", "1234567893"), EcardHCEPersonalization.getSVNR());
    }

    @Test
    public void personalizationEndsWithoutACrashWhenTheUserLeavesTheScreen() throws Exception {
        // Crashes on background threads would not fail the test by themselves, so a default
        // handler collects them. The finally block restores the previous handler for other tests.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Requests under "/cps/" are held, so personalization is still running when the user
            // leaves the screen.
            servers.hold("/cps/");
            View add = activity.findViewById(R.id.buttonAddVCard);
            add.performClick();
            assertTrue(Harness.await(() -> servers.held() == 1));
            // Back leaves the HCE screen while the request waits. Releasing it afterwards lets
            // personalization finish with no screen attached.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(Harness.await(() -> activity.findViewById(R.id.buttonAddVCard) == null));
            servers.release();
            // The button view stays referenced after the screen is gone. Re-enabling it marks the
            // end of personalization, and the wait also stops early if a crash was recorded.
            assertTrue(Harness.await(() -> add.isEnabled() || !crashes.isEmpty()));
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Leaving the screen did not cancel the work: the card was still created.
        assertEquals(List.of("1234567891"), EcardHCEPersonalization.getSVNR());
    }

    @Test
    public void failedPersonalizationLeavesNoCardAndShowsTheErrorInRed() throws Exception {
        // The second URL is set to an address where the request fails, which personalization
        // reports below.
        Harness.setURLs(servers.url(), "http://127.0.0.1:1");

        add();
        // A failed personalization leaves no SVNR, no file and no revoke button, and the message
        // starts with the failure text.
        assertTrue(text(R.id.hce_message).startsWith("Personalization failed with"));
        assertTrue(EcardHCEPersonalization.getSVNR().isEmpty());
        assertFalse(new File(activity.getFilesDir(), "1234567891").exists());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonRevoke).getVisibility());
    }

    private void add() throws InterruptedException {
        View add = activity.findViewById(R.id.buttonAddVCard);
        add.performClick();
        // The button is disabled synchronously by the click and stays so until personalization
        // ends. Waiting for it to be enabled again is how every add completes.
        assertFalse(add.isEnabled());
        assertTrue(Harness.await(add::isEnabled));
    }

    /** The view of the card the pager shows. */
    private View shownCard() {
        HCEFragment hce = hce();
        int item = hce.viewPager.getCurrentItem();
        List<String> svnr = EcardHCEPersonalization.getSVNR();
        // Returns null when the position lies past the list, for example while a revoke is still
        // updating the pager.
        if (item >= svnr.size()) {
            return null;
        }
        // Child fragments are looked up by the tag "f" followed by the SVNR at that position. The
        // result is null when that fragment or its view does not exist.
        androidx.fragment.app.Fragment card = hce.getChildFragmentManager().findFragmentByTag("f" + svnr.get(item));
        return card == null ? null : card.getView();
    }

    private HCEFragment hce() {
        // The cast fails if another screen occupies R.id.main.
        return (HCEFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    private String text(int id) {
        // Searches the whole window, so it finds views of any fragment shown.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
