/*
 * Personalizes virtual cards through the harness CPS endpoint and checks the results. The checks
 * cover keystore entries, lookup by number, the list of numbers, the reported security level,
 * revocation through the HCE service, personalization with chunked server responses, and a
 * StrongBox request that fails without disturbing an existing card.
 */
package at.co.callara.ecard.nfc.android.hce.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import at.co.callara.ecard.nfc.android.hce.EcardHostEmulationService;

import harness.Harness;
import harness.Servers;

import java.net.URL;
import java.security.KeyStore;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EcardHCEPersonalizationTest {

    @Test
    public void personalizedCardIsFoundUntilItIsRevoked() throws Exception {
        Servers servers = Harness.start();
        URL cps = new URL(servers.url() + "/cps/v1");
        Context context = RuntimeEnvironment.getApplication();
        EcardHCEPersonalization personalization = new EcardHCEPersonalization(context, cps, null);

        personalization.personalize("1234567890", false);

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Personalization leaves two key entries per card number in AndroidKeyStore, each aliased
        // by a prefix and the number.
        assertTrue(keyStore.isKeyEntry("PrK_SVS/1234567890"));
        assertTrue(keyStore.isKeyEntry("PrK_CA_ICC/1234567890"));
        assertTrue(personalization.isPersonalized("1234567890"));
        // Lookup is by exact number, so a number differing in one digit is not found.
        assertFalse(personalization.isPersonalized("1234567899"));
        assertEquals(List.of("1234567890"), EcardHCEPersonalization.getSVNR());
        // The keys of this card are reported at software security level here.
        assertEquals(KeyProperties.SECURITY_LEVEL_SOFTWARE, EcardHCEPersonalization.getSecurityLevel("1234567890"));

        // Revoking through the HCE service removes the card both from isPersonalized and from the
        // getSVNR list.
        EcardHostEmulationService.revokeVCard(context, "1234567890");
        assertFalse(personalization.isPersonalized("1234567890"));
        assertTrue(EcardHCEPersonalization.getSVNR().isEmpty());

        // With the harness sending chunked responses, personalization still completes.
        servers.chunked = true;
        personalization.personalize("1234567891", false);
        assertTrue(personalization.isPersonalized("1234567891"));
        try {
            // Asking for StrongBox with true throws StrongBoxUnavailableException here, and the
            // card personalized before it stays personalized.
            personalization.personalize("1234567892", true);
            fail("StrongBox key made without StrongBox");
        } catch (StrongBoxUnavailableException e) {
            assertTrue(personalization.isPersonalized("1234567891"));
        }
    }
}
