/*
 * Runs RESTClient against the harness servers. getVersionInfo gives the client a session cookie,
 * and that cookie is handed to an NFCController so that one RAM exchange with a tapped card links
 * the card to the REST session. Consultations are then added on the RAM server under that card's
 * number and listed, both unfiltered and filtered. A second test checks that the version answer is
 * still read when the harness sends chunked responses.
 */
package at.co.callara.app.android.ok.rest;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import at.co.callara.ecard.nfc.android.NFCController;
import at.co.callara.ecard.nfc.android.hce.enumerations.FileID;
import at.co.callara.ecard.nfc.android.hce.model.FileSystem;
import at.co.callara.ecard.nfc.android.ram.RemoteCompletionHandler;

import de.zenlarel.tlv.HexString;
import de.zenlarel.tlv.PrimitiveTLV;

import harness.ECardStandIn;
import harness.Harness;
import harness.RamServer;
import harness.Servers;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RESTClientTest {

    @Test
    public void listsTheSessionCardsConsultations() throws Exception {
        Servers servers = Harness.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RESTClient rest = new RESTClient(servers.url() + "/v1/nfc", (String) null);
        // The version call comes first so that the client holds a cookie. getCookie is split at
        // the first '=' only, giving the name and the value that the controller needs.
        rest.getVersionInfo();
        readCardInSession(servers, activity, rest.getCookie().split("=", 2));

        // The card number for addConsultation is read back from the selected virtual card's
        // MF_EF_GDO file as the hex of its TLV value, so the consultations are filed under the
        // number the tapped card carries.
        FileSystem fs = new FileSystem(activity);
        fs.selectVCard("1234567890");
        String number = HexString.hexifyByteArray(new PrimitiveTLV(fs.readBinary(FileID.MF_EF_GDO)).getValue());
        servers.ram.addConsultation(number, "1234567890", "VP1", "Dr. A", "Visit", "Hello", "2026-01-02T10:00:00Z", "h1");
        servers.ram.addConsultation(number, "1234567890", "VP2", "Dr. B", "Check", "Bye", "2026-02-03T11:30:00Z", "h2");

        // A null filter returns every consultation of the session's card, and all[0] is checked
        // against the first one added. The appointment comes back as an Instant that equals the
        // parsed input string.
        Consultation[] all = rest.getConsultations(null);
        assertEquals(2, all.length);
        Consultation c = all[0];
        assertEquals("1234567890 VP1 Dr. A Visit Hello h1", String.join(" ", c.getVSNR(), c.getVPNR(),
                c.getGDAName(), c.getTitle(), c.getMessage(), c.getHash()));
        assertEquals(Instant.parse("2026-01-02T10:00:00Z"), c.getAppointment());
        // The filter is passed as a query such as vpnr=VP2. A number with no match yields an empty
        // array, since length is read without a null check.
        Consultation[] filtered = rest.getConsultations("vpnr=VP2");
        assertEquals(1, filtered.length);
        assertEquals("Dr. B", filtered[0].getGDAName());
        assertEquals(0, rest.getConsultations("vpnr=VP3").length);
    }

    @Test
    public void readsABodySentWithoutContentLength() throws Exception {
        Servers servers = Harness.start();
        servers.chunked = true;
        assertEquals(RamServer.VERSION, new RESTClient(servers.url() + "/v1/nfc", (String) null).getVersionInfo().getVersion());
    }

    /** One RAM exchange with a tapped card in the REST session, so the server knows the session's card. */
    private static void readCardInSession(Servers servers, Activity activity, String[] cookie) throws Exception {
        ECardStandIn card = new ECardStandIn(servers, "1234567890");
        NFCController controller = new NFCController(activity, activity);
        controller.addCookie(cookie[0], cookie[1], null, null);
        // The one-element array lets the anonymous handler write the completion id back. It starts
        // at 1, so an exchange that never completes fails the check at the end.
        int[] code = {1};
        controller.activateNFCReader(servers.url() + "/v1/nfc/rt?op=authenticate", new RemoteCompletionHandler() {
            @Override
            public void complete(int id, String message, int ttc) {
                code[0] = id;
            }

            @Override
            public void handleException(Exception e) {
                // Any exception during the exchange fails the test from inside the callback.
                throw new AssertionError(e);
            }
        }, null);
        card.tap();
        // The exchange must have completed with id -10, the id this harness returns for
        // op=authenticate.
        assertEquals(-10, code[0]);
    }
}
