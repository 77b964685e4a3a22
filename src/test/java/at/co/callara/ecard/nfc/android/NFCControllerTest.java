/*
 * Exercises NFCController under Robolectric's NFC shadows. It covers reader mode, the cookies and
 * x- headers sent with each RAM exchange, repeated taps, session reset, an unreachable server,
 * deactivation, and the static capability checks. One handler and one notification listener append
 * to a shared events list, so each phase asserts the exact order of notifications, completions and
 * exceptions. setUp starts fresh servers and an activity before each test.
 */
package at.co.callara.ecard.nfc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import at.co.callara.ecard.nfc.android.ram.RemoteCompletionHandler;

import de.zenlarel.opencard.service.remoteclient.RemoteNotificationListener;

import harness.ECardStandIn;
import harness.Harness;
import harness.Servers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NFCControllerTest {

    private Servers servers;
    private Activity activity;
    /**
     * Shared callback log. It is cleared between phases so that each assertion sees only the
     * events of that phase.
     */
    private final List<String> events = new ArrayList<>();

    /** Records notifications, completions and exceptions in order. */
    private final RemoteCompletionHandler handler = new RemoteCompletionHandler() {
        @Override
        public void complete(int id, String message, int ttc) {
            events.add("complete " + id + " " + message + " " + ttc);
        }

        @Override
        public void handleException(Exception e) {
            events.add("exception " + e.getClass().getSimpleName());
        }
    };
    /**
     * Notifications are logged without ttc, while completions include it, which is why the two
     * kinds of entry differ in length.
     */
    private final RemoteNotificationListener listener = (id, msg, ttc) -> events.add("notify " + id + " " + msg);

    @Before
    public void setUp() throws Exception {
        servers = Harness.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void runsOneRamExchangePerTappedCardWithCookiesAndHeaders() throws Exception {
        ECardStandIn card = new ECardStandIn(servers, "1234567890");
        NFCController controller = new NFCController(activity, activity);
        // Constructing the controller alone already puts the default adapter into reader mode.
        assertTrue(Shadow.<ShadowNfcAdapter>extract(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
        controller.addCookie("a", "1", null, null);
        controller.addCookie("b", "2", null, null);
        controller.setSvMobileTransactionId("tx");
        controller.setSvcNfcAppInstallationId("inst");
        controller.setSvcTxId("svctx");
        controller.setSvMobileAppId("app");
        controller.setSvcNfcAppId("nfcapp");

        controller.activateNFCReader(ram("authenticate"), handler, listener);
        // A mock tag that the controller does not act on leaves the event list empty. Only the
        // harness card's tap starts an exchange.
        Tag withoutIsoDep = Tag.createMockTag(new byte[]{1}, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
        Shadow.<ShadowNfcAdapter>extract(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(withoutIsoDep);
        assertEquals(List.of(), events);
        card.tap();
        // One tap gives exactly one notification followed by one completion, and the completion's
        // ttc is 0.
        assertEquals(List.of("notify -10 op authenticate: -10", "complete -10 op authenticate: -10 0"), events);
        // Cookies reach the server as name=value pairs joined with ';' in the order they were
        // added.
        assertEquals("a=1;b=2", servers.ram.getLastRamCookie());
        Map<String, String> headers = servers.ram.getLastHeaders();
        assertEquals("tx", headers.get("x-sv-mobile-transactionid"));
        assertEquals("inst", headers.get("x-svc-nfc-app-installation-id"));
        assertEquals("svctx", headers.get("x-svc-txid"));
        assertEquals("app", headers.get("x-sv-mobile-appid"));
        assertEquals("nfcapp", headers.get("x-svc-nfc-app-id"));

        // After resetSession, the earlier cookies and headers are no longer sent. The server sees
        // only a SESSION cookie and no x- headers.
        controller.resetSession();
        events.clear();
        controller.activateNFCReader(ram("register&can=1234"), handler, listener);
        card.tap();
        // The reader stays active across taps, and each tap runs a full exchange, which gives two
        // notify/complete pairs.
        card.tap();
        assertEquals(List.of("notify 0 op register: 0", "complete 0 op register: 0 0",
                "notify 0 op register: 0", "complete 0 op register: 0 0"), events);
        assertTrue(servers.ram.getLastRamCookie().startsWith("SESSION="));
        assertFalse(servers.ram.getLastHeaders().keySet().stream().anyMatch(h -> h.startsWith("x-")));

        events.clear();
        // With an unreachable address, the handler receives only
        // RemoteUpdateServiceNotAvailableException, with no notification before it.
        controller.activateNFCReader("http://127.0.0.1:1/v1/nfc/rt?op=authenticate", handler, listener);
        card.tap();
        assertEquals(List.of("exception RemoteUpdateServiceNotAvailableException"), events);

        events.clear();
        // After deactivateNFCReader, a tap produces no events at all.
        controller.deactivateNFCReader();
        card.tap();
        assertEquals(List.of(), events);
    }

    @Test
    public void answersWhetherNfcIsPresentAndEnabled() {
        assertTrue(NFCController.hasNFCCapability(activity) && NFCController.isNFCEnabled(activity));
        // With NFC switched off, the capability check stays true but isNFCEnabled becomes false.
        Harness.setNfcEnabled(false);
        assertTrue(NFCController.hasNFCCapability(activity));
        assertFalse(NFCController.isNFCEnabled(activity));

        // Without NFC hardware both checks are false, and the constructor throws
        // UnsupportedOperationException with the message shown.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertFalse(NFCController.hasNFCCapability(activity) || NFCController.isNFCEnabled(activity));
        try {
            new NFCController(activity, activity);
            fail("constructed without NFC");
        } catch (UnsupportedOperationException e) {
            assertEquals("NFC is not available", e.getMessage());
        }
    }

    /**
     * Builds a RAM URL for an op. Extra query parameters can follow the op, as in
     * register&can=1234.
     */
    private String ram(String op) {
        return servers.url() + "/v1/nfc/rt?op=" + op;
    }
}
