// Stand-in for the CPS (card personalization) server ("/cps", hosted by Servers): POST /cps/v1 issues, for the
// request's SVNR and public keys, the X.509 certificates, the card verifiable certificates and the card files that
// EcardHCEPersonalizationData reads. Its CA and its terminal-authentication root are made once per instance.
package harness;

import de.zenlarel.opencard.eac.CardVerifiableCertificate;
import de.zenlarel.opencard.eac.cvc.CertificateBody;
import de.zenlarel.opencard.eac.cvc.ECPublicKeyTLV;
import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.HexString;
import de.zenlarel.tlv.ObjectIdentifier;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.Tag;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler for "/cps". One EC P-256 CA key signs the X.509 SV CA certificate (self-signed), the SVS
 * certificates, the CA CVC (self-signed) and the chip-authentication CVCs; the terminal-authentication root
 * (ATBerRootCA) is a self-signed CVC whose key pair a run can use to issue BerCA and terminal certificates.
 */
public class CpsServer {

    /** id-TA-ECDSA-SHA-256 and id-CA-ECDH-AES-CBC-CMAC-128 (BSI TR-03110), id-IS (role of the CHAT). */
    private static final String OID_TA = "0.4.0.127.0.7.2.2.2.2.3";
    private static final String OID_CA = "0.4.0.127.0.7.2.2.3.2.2";
    private static final String OID_ROLE = "0.4.0.127.0.7.3.1.2.1";
    private static final String CA_NAME = "CN=SV CA, O=CPS stand-in, C=AT";
    private static final String CA_CHR = "ATSVCA00001";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyPair caKeys;
    private final KeyPair rootKeys;
    private final byte[] caX509;
    private final CardVerifiableCertificate caCvc;
    private final CardVerifiableCertificate rootCvc;

    public CpsServer() {
        try {
            caKeys = newKeyPair();
            rootKeys = newKeyPair();
            caX509 = x509(CA_NAME, caKeys.getPublic(), true);
            caCvc = cvc(CA_CHR, OID_CA, (ECPublicKey) caKeys.getPublic(), CA_CHR, caKeys.getPrivate());
            rootCvc = cvc("ATBerRCA1T01", OID_TA, (ECPublicKey) rootKeys.getPublic(), "ATBerRCA1T01",
                    rootKeys.getPrivate());
        } catch (Exception e) {
            throw new IllegalStateException("CPS stand-in could not make its CA", e);
        }
    }

    /** The key pair of the terminal-authentication root. */
    public KeyPair getRootKeyPair() {
        return rootKeys;
    }

    /** The self-signed terminal-authentication root (ATBerRootCA). */
    public CardVerifiableCertificate getRootCertificate() {
        return rootCvc;
    }

    /** Answers one request under "/cps". */
    public synchronized Response serve(IHTTPSession session, byte[] body) {
        if (session.getMethod() != Method.POST || !session.getUri().matches("/cps/v1/?")) {
            return Servers.json(Status.NOT_FOUND, "");
        }
        String svnr;
        ECPublicKey sv;
        ECPublicKey caIcc;
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            svnr = request.getString("svnr");
            sv = publicKey(request.getString("PuK_SV"));
            caIcc = publicKey(request.getString("PuK_CA_ICC"));
        } catch (JSONException | IllegalArgumentException | GeneralSecurityException e) {
            return Servers.json(Status.BAD_REQUEST, "");
        }
        if (!svnr.matches("\\d{10}")) {
            return Servers.json(Status.BAD_REQUEST, "");
        }
        try {
            return Servers.json(Status.OK, answer(svnr, sv, caIcc).toString());
        } catch (Exception e) {
            return Servers.json(Status.INTERNAL_ERROR, "");
        }
    }

    private JSONObject answer(String svnr, ECPublicKey sv, ECPublicKey caIcc) throws Exception {
        byte[] cardNumber = new byte[10];
        RANDOM.nextBytes(cardNumber);
        byte[] csn = new byte[8];
        RANDOM.nextBytes(csn);
        String cin = HexString.hexifyByteArray(cardNumber);
        Base64.Encoder b64 = Base64.getEncoder();
        byte[] grunddaten = new ConstructedTLV(Tag.TAG_SEQUENCE)
                .add(new ObjectIdentifier("1.2.40.0.10.1.4.1.1"))
                .add(new PrimitiveTLV(0x13, svnr.getBytes(StandardCharsets.US_ASCII))).getBytes();
        byte[] status = new PrimitiveTLV(0x80, new byte[]{1}).getBytes();
        return new JSONObject()
                .put("svnr", svnr)
                .put("csn", HexString.hexifyByteArray(csn))
                .put("cin", cin)
                .put("MF_EF_Version", "0101")
                .put("SVP_EF_Version", "0102")
                .put("SVS_EF_Version", "0103")
                .put("EF_GDO", HexString.hexifyByteArray(new PrimitiveTLV(0x5A, cardNumber).getBytes()))
                .put("EF_C_X509_CH_AUT", b64.encodeToString(x509("CN=" + svnr + ", O=CPS stand-in, C=AT", sv, false)))
                .put("EF_C_X509_CH_CS", b64.encodeToString(caX509))
                .put("EF_CVC_C_AUT", b64.encodeToString(
                        cvc(CA_CHR, OID_CA, caIcc, "AT" + cin.substring(10), caKeys.getPrivate()).getEncoded()))
                .put("EF_CVC_CA_CS", b64.encodeToString(caCvc.getEncoded()))
                .put("ATBerRootCA", b64.encodeToString(rootCvc.getEncoded()))
                .put("EF_Grunddaten", b64.encodeToString(grunddaten))
                .put("EF_Status", new JSONArray().put(b64.encodeToString(status)));
    }

    /** A P-256 key from Base64 SubjectPublicKeyInfo. */
    private static ECPublicKey publicKey(String base64) throws GeneralSecurityException {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(base64));
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(spec);
        if (!(key instanceof ECPublicKey)
                || ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
            throw new GeneralSecurityException("Not a P-256 key");
        }
        return (ECPublicKey) key;
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return kpg.generateKeyPair();
    }

    /** An X.509 certificate (DER) for key, issued by the CA; the CA's own when ca is set. */
    private byte[] x509(String subject, PublicKey key, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(CA_NAME),
                new BigInteger(64, RANDOM), new Date(now - 86_400_000L), new Date(now + 2 * 365 * 86_400_000L),
                new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())).getEncoded();
    }

    /** A CVC with domain parameters for key, signed by issuerKey. */
    private static CardVerifiableCertificate cvc(String car, String oid, ECPublicKey key, String chr,
                                                 PrivateKey issuerKey) throws Exception {
        ConstructedTLV chat = new ConstructedTLV(new Tag(0x7F4C))
                .add(new ObjectIdentifier(OID_ROLE))
                .add(new PrimitiveTLV(0x53, new byte[]{0x00, 0x03}));
        CertificateBody body = new CertificateBody(car, new ECPublicKeyTLV(new ObjectIdentifier(oid), key, true),
                chr, chat, LocalDate.now().minusDays(1), LocalDate.now().plusYears(2));
        return CardVerifiableCertificate.sign(body, issuerKey);
    }
}
