/*
 * Acts as a terminal by feeding command APDUs straight into
 * EcardHostEmulationService.processCommandApdu and checking the answers with its own crypto. The
 * tests cover access gating by login and virtual-card selection, file and record reads, terminal
 * authentication with CVCs chained from the harness root, chip authentication deriving AES session
 * keys, and secure-messaging reads and signing. The shared state follows a fixed order: prepareTA
 * replaces the terminal and ephemeral key pairs, ca sets kenc and kmac and zeroes ssc, and wrap
 * and sm each advance ssc once, so SM commands must follow ca without skipping a counter step.
 */
package at.co.callara.ecard.nfc.android.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.cardemulation.HostApduService;

import de.zenlarel.opencard.eac.CardVerifiableCertificate;
import de.zenlarel.opencard.eac.cvc.CertificateBody;
import de.zenlarel.opencard.eac.cvc.ECPublicKeyTLV;
import de.zenlarel.opencard.eac.cvc.ECSignature;
import de.zenlarel.opencard.eac.cvc.PublicKeyTLV;
import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.HexString;
import de.zenlarel.tlv.ObjectIdentifier;
import de.zenlarel.tlv.ParseBuffer;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.Tag;

import harness.ECardStandIn;
import harness.Harness;
import harness.Servers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.time.LocalDate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays a terminal against the HCE card: APDUs in, answers checked with the terminal's own crypto. */
@RunWith(RobolectricTestRunner.class)
public class EcardHostEmulationServiceTest {

    /**
     * Serves both as the virtual card number passed to selectVCard and as the suffix of the
     * keystore aliases.
     */
    private static final String SVNR = "1234567890";
    private static final String SEL_SVP = "00A4040C08F0000000E0434101";
    private static final String SEL_SVS = "00A4040C08F0000000E0434102";
    private static final String OID_TA = "04007F00070202020203";
    private static final String OID_CA = "04007F00070202030202";
    /**
     * Body of the MSE SET DST command that is sent before each signing attempt.
     */
    private static final String DST_SVS = "840182950140";

    private Servers servers;
    private EcardHostEmulationService card;
    /**
     * The terminal's static key. It is certified in the terminal CVC and signs EXTERNAL
     * AUTHENTICATE.
     */
    private KeyPair terminal;
    /**
     * Ephemeral key. Its x coordinate is the id bound in MSE SET AT and signed in EXTERNAL
     * AUTHENTICATE, and its full point is sent in GENERAL AUTHENTICATE.
     */
    private KeyPair eph;
    /**
     * Session keys derived in ca, 16 bytes each, used for AES-CBC and for AES-CMAC respectively.
     */
    private byte[] kenc;
    private byte[] kmac;
    /**
     * Send sequence counter. wrap raises it for the command and sm raises it again for the answer,
     * keeping it in step with the card's counter.
     */
    private long ssc;

    @Before
    public void setUp() throws Exception {
        servers = Harness.start();
        // Constructed only for its effect on the harness; the instance itself is not kept.
        new ECardStandIn(servers, SVNR);
        card = Robolectric.buildService(EcardHostEmulationService.class).create().get();
    }

    @Test
    public void refusesBeforeLoginSelectionAndForBadCommands() throws Exception {
        // Before login every command is refused with 6982. After login but before selectVCard, the
        // same select gives 6985.
        assertEquals("6982", sw(tx(SEL_SVP)));
        EcardHostEmulationService.setLoggedIn(true);
        assertEquals("6985", sw(tx(SEL_SVP)));
        EcardHostEmulationService.selectVCard(SVNR);
        assertEquals("9000", sw(tx(SEL_SVP)));
        // With a card selected, class byte 80 gives 6E00 and instruction CA gives 6D00. A
        // secure-messaging READ BINARY (CLA 0C) with no open channel gives 6985.
        assertEquals("6E00", sw(tx("80A4040C08F0000000E0434101")));
        assertEquals("6D00", sw(tx("00CA0000")));
        assertEquals("6985", sw(tx("0CB0820000")));
    }

    @Test
    public void selectsAndReadsFilesRecordsAndCertificates() throws Exception {
        login();
        // An unknown AID gives 6A82. Selecting the second application with P2 04 returns its FCP
        // followed by 9000.
        assertEquals("6A82", sw(tx("00A4040C08F0000000E0434199")));
        assertEquals("620882017885030100049000", hx(tx("00A4040408F0000000E043410200")));
        // READ BINARY with a short file identifier in P1 (0x90 and 0x91) and an extended Le of
        // zero returns each certificate in full.
        X509Certificate aut = x509(data(ok(tx("00B09000000000"))));
        X509Certificate cs = x509(data(ok(tx("00B09100000000"))));
        assertTrue(aut.getSubjectX500Principal().getName().contains(SVNR));
        // The authentication certificate must verify under the public key of the second
        // certificate read.
        aut.verify(cs.getPublicKey());
        // A read at offset 0x80 with Le 0x10 returns the same 16 bytes as that slice of the DER
        // encoding.
        assertArrayEquals(Arrays.copyOfRange(aut.getEncoded(), 0x80, 0x90), data(ok(tx("00B0908010"))));

        ok(tx(SEL_SVP));
        // Selecting with P1 00 and no data returns the same FCP as before. Selecting EF 2F02 with
        // P1 02 returns that file's own FCP.
        assertEquals("620882017885030100049000", hx(tx("00A4000400")));
        assertEquals("6203820101" + "9000", hx(tx("00A40204022F0200")));
        byte[] gdo = data(ok(tx("00B0000000")));
        // The file holds 12 bytes: tag 5A and length 0A, then 10 value bytes. Reading 4 bytes at
        // offset 2 returns the matching slice.
        assertEquals(12, gdo.length);
        assertEquals("5A0A", hx(Arrays.copyOf(gdo, 2)));
        assertArrayEquals(Arrays.copyOfRange(gdo, 2, 6), data(ok(tx("00B0000204"))));
        // P1 0x82 reads SFI 2 from offset 1 with Le 0x20. Only 12 - 1 = 11 bytes remain, so the
        // card returns those 11 bytes with 6282.
        byte[] rest = tx("00B0820120");
        assertEquals("6282", sw(rest));
        assertArrayEquals(Arrays.copyOfRange(gdo, 1, 12), data(rest));

        // READ RECORD with P2 F4 reads records 1 and 2 of short file 30. Each record is an
        // application template 61 that holds one of the two AIDs.
        assertTrue(hx(ok(tx("00B201F400"))).matches("61..4F08F0000000E0434101.*"));
        assertTrue(hx(ok(tx("00B202F400"))).matches("61..4F08F0000000E0434102.*"));
        // READ BINARY on short file 1 is refused with 6981, command incompatible with file
        // structure.
        assertEquals("6981", sw(tx("00B0810000")));

        ok(tx(SEL_SVS));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Once the PrK_SVS entry for this card is deleted from the keystore, the same certificate
        // read gives 6A88.
        keyStore.deleteEntry("PrK_SVS/" + SVNR);
        assertEquals("6A88", sw(tx("00B09000000000")));
    }

    @Test
    public void authenticatesTheTerminalOncePerChallenge() throws Exception {
        login();
        ok(tx(SEL_SVS));
        prepareTA(0x03);
        // The id is the ephemeral key's x coordinate, which is bytes 1 to 32 of the uncompressed
        // point after the 04 prefix.
        byte[] id = Arrays.copyOfRange(point(eph.getPublic()), 1, 33);
        byte[] challenge = data(ok(tx("0084000008")));
        assertEquals(8, challenge.length);
        // A signature over the challenge plus 32 zero bytes gives 6300. The failed attempt uses up
        // that challenge, so even a correct signature then gives 6985 until a new GET CHALLENGE is
        // sent.
        assertEquals("6300", sw(tx(ea(concat(challenge, new byte[32])))));
        assertEquals("6985", sw(tx(ea(concat(challenge, id)))));
        challenge = data(ok(tx("0084000008")));
        ok(tx(ea(concat(challenge, id))));
        // Replaying the successful signature with the same challenge is refused with 6985.
        assertEquals("6985", sw(tx(ea(concat(challenge, id)))));

        // Link loss drops the terminal authentication. MSE SET AT for chip authentication is still
        // accepted, but GENERAL AUTHENTICATE then gives 6982.
        card.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        ok(tx("002241A40C800A" + OID_CA));
        assertEquals("6982", sw(tx(ga())));
    }

    @Test
    public void chipAuthenticationOpensSecureMessagingForProtectedFiles() throws Exception {
        login();
        ok(tx(SEL_SVP));
        ECPublicKey icc = cardKey();
        // The read of SFI 2 in DF01 gives 6982 without secure messaging, and still does after
        // terminal authentication alone. Only after ca does an SM read succeed.
        ok(tx("00A4000C02DF01"));
        assertEquals("6982", sw(tx("00B0820000")));
        ta(0x03);
        assertEquals("6982", sw(tx("00B0820000")));
        ca(icc);
        // The SM read of SFI 2 decrypts to ASCII data that contains SVNR. READ RECORD 1 of short
        // file 3 (P2 1C) also succeeds under SM.
        byte[] grunddaten = sm("B08200", null);
        assertEquals("9000", sw(grunddaten));
        assertTrue(new String(grunddaten, StandardCharsets.US_ASCII).contains(SVNR));
        assertEquals("9000", sw(sm("B2011C", null)));

        byte[] bad = wrap("B08200", null);
        // Flipping one bit of the last MAC byte gives a bare 6988 with no SM objects. The channel
        // is then closed, so even a correctly wrapped command gives a bare 6985.
        bad[bad.length - 2] ^= 1;
        assertEquals("6988", hx(tx(bad)));
        assertEquals("6985", hx(tx(wrap("B08200", null))));
    }

    @Test
    public void signsUnderSecureMessagingOnlyWithTheSvsPermission() throws Exception {
        login();
        ok(tx(SEL_SVS));
        X509Certificate aut = x509(data(ok(tx("00B09000000000"))));
        ECPublicKey icc = cardKey();
        byte[] message = "document".getBytes(StandardCharsets.UTF_8);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
        // Outside secure messaging, MSE SET DST is accepted but PSO COMPUTE DIGITAL SIGNATURE over
        // the SHA-256 hash gives 6982.
        ok(tx("002241B606" + DST_SVS));
        assertEquals("6982", sw(tx("002A9E9A20" + hx(hash) + "00")));

        // With access byte 0x01 in the terminal CHAT, signing under SM still gives 6982. With
        // 0x03, it returns a signature.
        ta(0x01);
        ca(icc);
        ok(sm("2241B6", hex(DST_SVS)));
        assertEquals("6982", sw(sm("2A9E9A", hash)));

        ta(0x03);
        ca(icc);
        ok(sm("2241B6", hex(DST_SVS)));
        byte[] sig = data(ok(sm("2A9E9A", hash)));
        // The 64 bytes are r and s, 32 bytes each. wrapSignature turns them into the DER form
        // Java's verifier takes, and the result is checked under the authentication certificate's
        // key over the original message.
        assertEquals(64, sig.length);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(aut.getPublicKey());
        verifier.update(message);
        assertTrue(verifier.verify(ECSignature.wrapSignature(sig)));
    }

    private void login() throws Exception {
        EcardHostEmulationService.setLoggedIn(true);
        EcardHostEmulationService.selectVCard(SVNR);
    }

    /** The card's chip-authentication key from EF.CVC.C_AUT (selects the MF). */
    private ECPublicKey cardKey() throws Exception {
        // 00A4000C with no data selects the MF. The read then takes short file 3 in full with an
        // extended Le of zero.
        ok(tx("00A4000C"));
        return (ECPublicKey) new CardVerifiableCertificate(data(ok(tx("00B08300000000")))).getPublicKey();
    }

    /** Verifies a BerCA under the root and a terminal CVC with those CHAT bits, then MSE set AT. */
    private void prepareTA(int access) throws Exception {
        // Each call makes new key pairs and overwrites terminal and eph, so a later ca always uses
        // the newest ephemeral key. The BerCA CVC gets access 0x03 and is signed by the harness
        // root key. The terminal CVC gets the caller's access byte and is signed by the BerCA key.
        KeyPair berCa = newKeyPair();
        terminal = newKeyPair();
        eph = newKeyPair();
        String root = servers.cps.getRootCertificate().getCertificateHolderReference();
        verify(root, cvc(root, berCa, "ATBerCA1T001", 0x03, servers.cps.getRootKeyPair().getPrivate()));
        verify("ATBerCA1T001", cvc("ATBerCA1T001", terminal, "ATTERM000001", access, berCa.getPrivate()));
        String id = hx(Arrays.copyOfRange(point(eph.getPublic()), 1, 33));
        // MSE SET AT for TA sends the OID under tag 80, the terminal CHR under tag 83 (0C = 12
        // characters) and the ephemeral x coordinate under tag 91 (0x20 = 32 bytes).
        ok(tx(lc("002281A4", "800A" + OID_TA + "830C" + hx(ascii("ATTERM000001")) + "9120" + id)));
    }

    private void ta(int access) throws Exception {
        prepareTA(access);
        byte[] challenge = data(ok(tx("0084000008")));
        ok(tx(ea(concat(challenge, Arrays.copyOfRange(point(eph.getPublic()), 1, 33)))));
    }

    private void verify(String issuerChr, CardVerifiableCertificate cvc) throws Exception {
        // MSE SET DST names the issuer's CHR under tag 83 with a one-byte length. PSO VERIFY
        // CERTIFICATE (P2 BE) then sends the CVC's value without its outer tag and length.
        ok(tx(lc("002281B6", "83" + String.format("%02X", issuerChr.length()) + hx(ascii(issuerChr)))));
        byte[] value = TLV.factory(new ParseBuffer(cvc.getEncoded())).getValue();
        ok(tx(lc("002A00BE", hx(value))));
    }

    private static CardVerifiableCertificate cvc(String car, KeyPair keys, String chr, int access,
                                                 PrivateKey issuer) throws Exception {
        // The CHAT carries the OID and a two-byte 53 value whose last byte is the caller's access
        // bits.
        ConstructedTLV chat = new ConstructedTLV(new Tag(0x7F4C))
                .add(new ObjectIdentifier("0.4.0.127.0.7.3.1.2.1"))
                .add(new PrimitiveTLV(0x53, new byte[]{0, (byte) access}));
        ECPublicKeyTLV key = new ECPublicKeyTLV(new ObjectIdentifier(hex(OID_TA)), (ECPublicKey) keys.getPublic(), false);
        // Validity runs from yesterday to a year ahead, so the current day falls inside the
        // window.
        return CardVerifiableCertificate.sign(new CertificateBody(car, key, chr, chat,
                LocalDate.now().minusDays(1), LocalDate.now().plusYears(1)), issuer);
    }

    /** EXTERNAL AUTHENTICATE with the terminal's plain ECDSA signature over data. */
    private String ea(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(terminal.getPrivate());
        signer.update(data);
        // The DER signature from Java is converted to plain r and s with 32-byte halves, 64 bytes
        // of data in all.
        return lc("00820000", hx(ECSignature.unwrapSignature(signer.sign(), 32)));
    }

    private String ga() {
        // 7C 43 wraps 80 41 and the 65-byte uncompressed ephemeral point. Lc 0x45 = 69 = 2 + 2 +
        // 65, and Le 00 follows.
        return "00860000457C438041" + hx(point(eph.getPublic())) + "00";
    }

    /** Chip authentication: derives the session keys on the terminal side and checks the card's token. */
    private void ca(ECPublicKey icc) throws Exception {
        ok(tx("002241A40C800A" + OID_CA));
        byte[] answer = data(ok(tx(ga())));
        // The answer is 7C 14, then 81 08 with an 8-byte nonce, then 82 08 with the 8-byte token:
        // 2 + 20 = 22 bytes.
        assertEquals("7C148108", hx(Arrays.copyOf(answer, 4)));
        byte[] nonce = Arrays.copyOfRange(answer, 4, 12);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(eph.getPrivate());
        agreement.doPhase(icc, true);
        byte[] secret = agreement.generateSecret();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Each key is the first 16 bytes of SHA-1 over the shared secret, the nonce and a 32-bit
        // counter, 1 for encryption and 2 for MAC.
        kenc = Arrays.copyOf(sha1.digest(concat(secret, nonce, hex("00000001"))), 16);
        kmac = Arrays.copyOf(sha1.digest(concat(secret, nonce, hex("00000002"))), 16);
        // The card's token must equal the CMAC under the new kmac over a 7F49 object holding the
        // CA OID and the terminal's ephemeral point under tag 86.
        byte[] token = mac(hex("7F494F060A" + OID_CA + "8641" + hx(point(eph.getPublic()))));
        assertEquals("8208" + hx(token), hx(Arrays.copyOfRange(answer, 12, 22)));
        // The counter starts again from zero with each new pair of session keys.
        ssc = 0;
    }

    /** Sends INS P1 P2 under secure messaging; returns the checked, decrypted answer and SW. */
    private byte[] sm(String header, byte[] data) throws Exception {
        byte[] r = tx(wrap(header, data));
        // The answer is MACed with the counter one step past the command's.
        ssc++;
        // n indexes the 8E tag, since the answer ends with 8E 08, the 8-byte MAC and the plain SW
        // (12 bytes). The 99 02 SW object sits just before n and is the last part covered by the
        // MAC.
        int n = r.length - 12;
        assertEquals("9902" + sw(r) + "8E08", hx(Arrays.copyOfRange(r, n - 4, n + 2)));
        assertArrayEquals(mac(concat(counter(), pad(Arrays.copyOf(r, n)))), Arrays.copyOfRange(r, n + 2, n + 10));
        byte[] plain = new byte[0];
        // An 87 object holds padding indicator 01 and then ciphertext. r[1] is read as a one-byte
        // length, so bytes 3 to 2 + r[1] are the ciphertext.
        if (r[0] == (byte) 0x87) {
            byte[] p = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(r, 3, 2 + r[1]));
            int end = p.length - 1;
            // Padding is removed by stepping back over the zero bytes to the 80 marker, which is
            // then cut off too.
            while (p[end] == 0) {
                end--;
            }
            plain = Arrays.copyOf(p, end);
        }
        // The status returned is the plain SW from the last two bytes of the answer.
        return concat(plain, Arrays.copyOfRange(r, r.length - 2, r.length));
    }

    private byte[] wrap(String header, byte[] data) throws Exception {
        // The command takes the next counter value before its MAC and its IV are computed.
        ssc++;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (data != null) {
            // Data goes AES-CBC encrypted inside an 87 object, after padding indicator 01.
            body.write(new PrimitiveTLV(0x87, concat(new byte[]{1}, aes(Cipher.ENCRYPT_MODE, pad(data)))).getBytes());
        }
        // 97 01 00 requests Le 00, meaning up to 256 bytes.
        body.write(hex("970100"));
        // CLA 0C marks secure messaging. The MAC covers the counter block, the padded header and
        // the padded body objects together.
        byte[] head = hex("0C" + header);
        body.write(new PrimitiveTLV(0x8E, mac(concat(counter(), pad(head), pad(body.toByteArray())))).getBytes());
        // All SM objects go as the Lc data, followed by a plain Le 00.
        return hex(lc(hx(head), hx(body.toByteArray())) + "00");
    }

    /**
     * The IV is the counter block encrypted with AES-ECB under kenc, so it changes with every ssc
     * step. The ECB cipher always encrypts, whichever mode the CBC cipher uses.
     */
    private byte[] aes(int mode, byte[] in) throws Exception {
        SecretKeySpec key = new SecretKeySpec(kenc, "AES");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(mode, key, new IvParameterSpec(ecb.doFinal(counter())));
        return cbc.doFinal(in);
    }

    private byte[] mac(byte[] in) {
        // AES-CMAC under kmac, truncated to its first 8 bytes.
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(kmac));
        cmac.update(in, 0, in.length);
        byte[] out = new byte[16];
        cmac.doFinal(out, 0);
        return Arrays.copyOf(out, 8);
    }

    private byte[] counter() {
        // Puts ssc big-endian into the last 8 bytes of a zeroed 16-byte block. For example, ssc 1
        // gives fifteen 00 bytes and then 01.
        return ByteBuffer.allocate(16).putLong(8, ssc).array();
    }

    private static byte[] pad(byte[] in) {
        // Appends 80 and zeros up to the next multiple of 16, always adding at least one byte. For
        // example, 5 bytes become 16 and 16 bytes become 32.
        byte[] out = Arrays.copyOf(in, (in.length / 16 + 1) * 16);
        out[in.length] = (byte) 0x80;
        return out;
    }

    private static byte[] point(PublicKey key) {
        // Uncompressed form 04 || X || Y, with each coordinate as 32 unsigned bytes, 65 bytes in
        // total.
        ECPoint w = ((ECPublicKey) key).getW();
        return concat(new byte[]{4}, PublicKeyTLV.toUnsignedByteArray(w.getAffineX(), 32),
                PublicKeyTLV.toUnsignedByteArray(w.getAffineY(), 32));
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        return kpg.generateKeyPair();
    }

    private static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private byte[] tx(String apdu) {
        return tx(hex(apdu));
    }

    private byte[] tx(byte[] apdu) {
        return card.processCommandApdu(apdu, null);
    }

    private static String lc(String header, String data) {
        // Only a one-byte Lc is supported, so data must stay below 256 bytes. Lc is half the hex
        // string's length.
        assertTrue(data.length() / 2 < 256);
        return header + String.format("%02X", data.length() / 2) + data;
    }

    private static byte[] ok(byte[] r) {
        assertEquals("9000", sw(r));
        return r;
    }

    private static String sw(byte[] r) {
        // The status word is the last two bytes of the answer, returned as hex.
        return hx(Arrays.copyOfRange(r, r.length - 2, r.length));
    }

    private static byte[] data(byte[] r) {
        // The answer without its two status bytes.
        return Arrays.copyOf(r, r.length - 2);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String s) {
        return HexString.parseHexString(s);
    }

    private static String hx(byte[] b) {
        return HexString.hexifyByteArray(b);
    }
}
