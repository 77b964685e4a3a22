/*
 * End-to-end Robolectric tests of the RAM screens in R.id.main, covering both reader mode with
 * ECardStandIn taps and the emulated card through hcebutton. A run goes AuthenticateFragment,
 * ConfirmRegistrationFragment for the CAN, RegisterCardFragment, CardtokenFragment for the VPNR,
 * CreateCardtokenFragment and ResultFragment. Failure paths end on ResultFragment: refused CAN,
 * unreadable card, unreachable server and disabled NFC. One test checks that the HCE terminal does
 * not hand a late answer to the next command. awaitSession() must follow every screen that opens a
 * session before a tap.
 */
package at.co.callara.app.android.ok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.co.callara.ecard.nfc.android.hce.EcardHostEmulationService;
import at.co.callara.ecard.nfc.android.hce.HCECardTerminal;
import at.co.callara.ecard.nfc.android.hce.enumerations.FileID;
import at.co.callara.ecard.nfc.android.hce.model.FileSystem;
import at.co.callara.ecard.nfc.android.ram.RAMClient;

import de.zenlarel.tlv.HexString;

import harness.ECardStandIn;
import harness.Harness;
import harness.Servers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.SlotChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RAMFlowTest {

    private Servers servers;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        servers = Harness.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void readerModeRegistersTheCardAndCreatesACardtoken() throws Exception {
        // The card is created before the reader starts. tap() presents it whenever a screen waits
        // for a card.
        ECardStandIn card = new ECardStandIn(servers, "1234567890");
        startReader();
        card.tap();
        awaitScreen(ConfirmRegistrationFragment.class);
        assertEquals("Registrierung erforderlich", ApplicationState.getInstance().getStyledMessage().toString());

        // After the CAN is accepted, RegisterCardFragment needs a second tap before the VPNR
        // screen appears.
        enter(R.id.caninput, "1234");
        awaitScreen(RegisterCardFragment.class);
        card.tap();
        awaitScreen(CardtokenFragment.class);

        createCardtoken(card::tap);

        // Restart opens a new session. The card is now registered, so a tap goes straight to
        // CardtokenFragment and skips the CAN screen.
        activity.findViewById(R.id.restartbutton).performClick();
        awaitSession();
        card.tap();
        awaitScreen(CardtokenFragment.class);
    }

    @Test
    public void refusedCanAndUnreadableCardEndOnTheResultScreen() throws Exception {
        ECardStandIn card = new ECardStandIn(servers, "1234567890");
        startReader();
        card.tap();
        awaitScreen(ConfirmRegistrationFragment.class);
        // "12ab" still moves on to RegisterCardFragment. The refusal only shows after the next
        // tap, on the result screen.
        enter(R.id.caninput, "12ab");
        awaitScreen(RegisterCardFragment.class);
        card.tap();
        awaitScreen(ResultFragment.class);
        assertTrue(text(R.id.resultmsg).contains("CAN ungültig"));

        // Back from the result returns to AuthenticateFragment, which opens a fresh session that
        // must be awaited before tapping.
        activity.getOnBackPressedDispatcher().onBackPressed();
        awaitScreen(AuthenticateFragment.class);
        awaitSession();
        card.tap();
        awaitScreen(ConfirmRegistrationFragment.class);
        enter(R.id.caninput, "1234");
        awaitScreen(RegisterCardFragment.class);
        // The card's files live in the app's FileSystem under its SVNR. Deleting MF_EF_GDO makes
        // the next tap end in "Ungültige Karte".
        FileSystem fs = new FileSystem(activity);
        fs.selectVCard(card.svnr);
        assertTrue(fs.getFile(FileID.MF_EF_GDO).delete());
        card.tap();
        awaitScreen(ResultFragment.class);
        assertTrue(text(R.id.resultmsg).contains("Ungültige Karte"));
        // Clicking the message starts a dial intent for the service line.
        activity.findViewById(R.id.resultmsg).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(activity.getString(R.string.uri_serviceline), dial.getDataString());

        activity.findViewById(R.id.restartbutton).performClick();
        awaitScreen(AuthenticateFragment.class);
    }

    @Test
    public void missingServerAndDisabledNfcAreReported() throws Exception {
        // With the first URL unreachable, pressing Reader already ends on the connection error.
        Harness.setURLs("http://127.0.0.1:1", servers.url());
        activity.findViewById(R.id.buttonReader).performClick();
        awaitScreen(ResultFragment.class);
        assertEquals(activity.getString(R.string.msg_error_server_connection), text(R.id.resultmsg));

        Harness.setNfcEnabled(false);
        activity.findViewById(R.id.restartbutton).performClick();
        // The screen is already a ResultFragment showing the old message, so awaitScreen would
        // pass at once. The wait therefore also checks for the NFC text.
        assertTrue(Harness.await(() -> screen() instanceof ResultFragment
                && text(R.id.resultmsg).equals(activity.getString(R.string.msg_error_nfc_disabled))));
    }

    @Test
    public void emulatedCardRunsTheSameChainFromTheHceButton() throws Exception {
        activity.findViewById(R.id.buttonEmulator).performClick();
        awaitScreen(HCEFragment.class);
        activity.findViewById(R.id.buttonAddVCard).performClick();
        // The cardtoken button becomes visible once the added card exists.
        assertTrue(Harness.await(() -> activity.findViewById(R.id.buttonCardtoken).getVisibility() == View.VISIBLE));
        EcardHostEmulationService terminalSide = Robolectric.buildService(EcardHostEmulationService.class).create().get();
        // Feeding the service a command built from the SVP AID should update the HCE screen's
        // message. This shows that terminal-side commands reach the added card.
        terminalSide.processCommandApdu(HexString.parseHexString("00A4040C08" + FileID.SVP.aid), null);
        assertTrue(Harness.await(() -> text(R.id.hce_message).equals("Selektiere SVP")));

        // The same chain as reader mode, with a hcebutton click taking the place of each tap.
        activity.findViewById(R.id.buttonCardtoken).performClick();
        awaitScreen(AuthenticateFragment.class);
        awaitSession();
        Runnable hceButton = () -> activity.findViewById(R.id.hcebutton).performClick();
        hceButton.run();
        awaitScreen(ConfirmRegistrationFragment.class);
        enter(R.id.caninput, "1234");
        awaitScreen(RegisterCardFragment.class);
        hceButton.run();
        awaitScreen(CardtokenFragment.class);
        createCardtoken(hceButton::run);
    }

    @Test
    public void aLateAnswerOfTheEmulatedCardIsNotTakenForTheNextCommand() throws Exception {
        // Only the constructor's setup is needed, so the object is not kept.
        new ECardStandIn(servers, "1234567890");
        EcardHostEmulationService.setLoggedIn(true);
        EcardHostEmulationService.selectVCard("1234567890");
        // The test runs on the main thread. The HCE terminal therefore gets its replies through
        // the main looper, which the test idles by hand.
        RAMClient.ensureOCFRunning(activity);
        HCECardTerminal terminal = RAMClient.getHCECardTerminal();
        terminal.startHCESession(activity);
        assertTrue(Harness.await(terminal::isBound));
        SlotChannel channel = terminal.openSlotChannel(0);
        List<String> answers = new CopyOnWriteArrayList<>();
        Thread first = send(channel, "00A4040C08" + FileID.SVP.aid, answers);
        // TIMED_WAITING means the first send is blocked waiting for its answer. Interrupting it
        // then makes it give up before the answer arrives.
        while (first.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        first.interrupt();
        first.join();
        // Idling delivers the now-late answer to the first command while no command is pending.
        shadowOf(Looper.getMainLooper()).idle();

        send(channel, "00A4040408" + FileID.SVS.aid + "00", answers);
        // The size of 2 counts the first thread's entry too. The interrupted send must therefore
        // end in a response or a CardTerminalException message, and the second command must get
        // its own response.
        assertTrue(Harness.await(() -> answers.size() == 2));
        assertEquals("620882017885030100049000", answers.get(1));
    }

    /** Sends the command from a thread of its own, as the RAM task does, and records the answer or the error. */
    private static Thread send(SlotChannel channel, String apdu, List<String> answers) {
        // Sending runs off the main thread, so the main looper stays free to deliver replies. The
        // thread is returned so a caller can interrupt and join it.
        Thread thread = new Thread(() -> {
            try {
                answers.add(HexString.hexifyByteArray(channel.sendAPDU(new CommandAPDU(HexString.parseHexString(apdu))).getBytes()));
            } catch (CardTerminalException e) {
                answers.add(e.getMessage());
            }
        });
        thread.start();
        return thread;
    }

    private interface Tap {
        void run() throws Exception;
    }

    private void createCardtoken(Tap tap) throws Exception {
        enter(R.id.vpnrinput, "VP4711");
        awaitScreen(CreateCardtokenFragment.class);
        // Holding the cardtoken request shows the screen does not jump to the result early. Both
        // the held count and an idle looper are checked before release.
        servers.hold("/v1/nfc/cardtoken");
        tap.run();
        assertTrue(Harness.await(() -> servers.held() == 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no result before the token is fetched", screen() instanceof CreateCardtokenFragment);
        servers.release();
        // The result must show the token the server last issued, and that token is only known
        // after release, hence the combined wait.
        assertTrue(Harness.await(() -> screen() instanceof ResultFragment && servers.ram.getLastToken() != null
                && text(R.id.textView_next_checkin).equals("Cardtoken: " + servers.ram.getLastToken())));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_next_checkin).getVisibility());
        ImageView image = activity.findViewById(R.id.imageView);
        // A successful cardtoken shows the green smartphone image.
        assertEquals(R.drawable.ic_smartphone_green, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private void startReader() throws InterruptedException {
        activity.findViewById(R.id.buttonReader).performClick();
        awaitScreen(AuthenticateFragment.class);
        awaitSession();
    }

    /** The version request has opened a session; the screen listens for cards right after. */
    private void awaitSession() throws InterruptedException {
        ApplicationState state = ApplicationState.getInstance();
        assertTrue(Harness.await(() -> state.getSessionCookie() != null));
        // No state shows when the screen starts listening after the cookie arrives, so a fixed
        // pause covers that gap before a tap.
        Thread.sleep(200);
    }

    private void enter(int id, String value) {
        EditText input = activity.findViewById(id);
        input.setText(value);
        // Firing IME_ACTION_DONE calls the field's editor listener as the keyboard's Done key
        // would. On the VPNR field this runs confirmVPNR.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void awaitScreen(Class<? extends Fragment> type) throws InterruptedException {
        // On timeout the message names the screen actually shown.
        assertTrue("expected " + type.getSimpleName() + " but was " + screen(), Harness.await(() -> type.isInstance(screen())));
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
