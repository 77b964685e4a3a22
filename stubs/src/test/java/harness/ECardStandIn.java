// Stand-in for a physical e-card tapped on the phone (a device): a virtual card personalized through the CPS
// stand-in, answered by an EcardHostEmulationService of its own, and reached through the app's IsoDep via the
// IsoDep shadow below (listed in robolectric.properties). tap() does what the NFC stack does with a tag.
package harness;

import android.app.Application;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import at.co.callara.ecard.nfc.android.hce.EcardHostEmulationService;
import at.co.callara.ecard.nfc.android.hce.personalization.EcardHCEPersonalization;

import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

public class ECardStandIn {

    private static final int ISO_DEP = 3;

    private static volatile ECardStandIn tapped;

    public final String svnr;
    private final EcardHostEmulationService card;

    /** Personalizes a card with that SVNR against the CPS stand-in. */
    public ECardStandIn(Servers servers, String svnr) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new EcardHCEPersonalization(app, new URL(servers.url() + "/cps/v1"), null).personalize(svnr, false);
        this.svnr = svnr;
        this.card = Robolectric.buildService(EcardHostEmulationService.class).create().get();
    }

    /** Holds the card to the phone: the reader-mode callback gets a tag with IsoDep. */
    public void tap() throws Exception {
        EcardHostEmulationService.setLoggedIn(true);
        EcardHostEmulationService.selectVCard(svnr);
        tapped = this;
        Tag tag = Tag.createMockTag(svnr.getBytes(), new int[]{ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        Shadow.<ShadowNfcAdapter>extract(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))
                .dispatchTagDiscovered(tag);
    }

    /** The app's IsoDep talks to the tapped card. */
    @Implements(IsoDep.class)
    public static class IsoDepShadow extends ShadowIsoDep {
        @Override
        @Implementation
        protected byte[] transceive(byte[] command) {
            return tapped.card.processCommandApdu(command, null);
        }
    }
}
