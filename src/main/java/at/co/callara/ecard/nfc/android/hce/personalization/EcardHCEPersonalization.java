/*
 * Personalizes a card for one id and checks whether that card is complete. personalize creates two
 * EC key pairs in the Android key store and posts their public keys as JSON to the configured URL.
 * It then stores the returned certificate chain with the SVS key and writes the returned data into
 * the card's files through FileSystem; any failure removes the keys and the card directory again.
 * isPersonalized runs matching checks over key store entries, certificate validity and file
 * contents. A static, lazily filled list of ids read from key store certificates is shared by all
 * instances, and personalize and deleteKeyPairs keep it in step.
 */
package at.co.callara.ecard.nfc.android.hce.personalization;

import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.MF_EF_CVC_CA_CS;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.MF_EF_CVC_C_AUT;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.MF_EF_DIR;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.MF_EF_GDO;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.MF_EF_VERSION;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.SVP;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.SVP_EF_EHIC;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.SVP_EF_GRUNDDATEN;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.SVP_EF_STATUS;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.SVP_EF_VERSION;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.SVS;
import static at.co.callara.ecard.nfc.android.hce.enumerations.FileID.SVS_EF_VERSION;
import static at.co.callara.ecard.nfc.android.hce.enumerations.KeyID.PRK_CA_ICC;
import static at.co.callara.ecard.nfc.android.hce.enumerations.KeyID.PRK_SVS;
import static at.co.callara.ecard.nfc.android.hce.enumerations.KeyID.PUK_TA_ROOT;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import at.co.callara.ecard.nfc.android.hce.HCEException;
import at.co.callara.ecard.nfc.android.hce.model.DataModel;
import at.co.callara.ecard.nfc.android.hce.model.FileSystem;

import de.zenlarel.opencard.eac.CardVerifiableCertificate;
import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.HexString;
import de.zenlarel.tlv.ObjectIdentifier;
import de.zenlarel.tlv.ParseBuffer;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.TLVEncodingException;
import de.zenlarel.tlv.Tag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcardHCEPersonalization {

    private static final Logger logger = LoggerFactory.getLogger(EcardHCEPersonalization.class);

    private final URL url;
    /**
     * Sent unchanged as the Cookie header of the personalization request when not null.
     */
    private final String cookies;
    private final FileSystem fileSystem;
    /**
     * Process-wide cache of known ids; it is null until getSVNR first scans the key store.
     */
    private static LinkedList<String> SVNR;

    /**
     * Removes each of the two private key entries for the id only if present, then drops the id
     * from the cached list. Key store failures surface as RuntimeException.
     */
    public static void deleteKeyPairs (String svnr) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyStore.load(null);

            if (keyStore.isKeyEntry(PRK_CA_ICC.getKeyStoreAlias(svnr))) {
                 keyStore.deleteEntry(PRK_CA_ICC.getKeyStoreAlias(svnr));
            }
            if (keyStore.isKeyEntry(PRK_SVS.getKeyStoreAlias(svnr))) {
                keyStore.deleteEntry(PRK_SVS.getKeyStoreAlias(svnr));
            }
            if (getSVNR().contains(svnr)) {
                getSVNR().remove(svnr);
            }
        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads KeyInfo for the PRK_CA_ICC key through a key-store-backed KeyFactory, which is how
     * Android reports where a key is held; getSecurityLevel passes on its level.
     */
    public static KeyInfo getKeyInfo (String svnr) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PrivateKey key = (PrivateKey) keyStore.getKey(PRK_CA_ICC.getKeyStoreAlias(svnr), null);
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            return factory.getKeySpec(key, KeyInfo.class);
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static int getSecurityLevel(String svnr) {
        return getKeyInfo(svnr).getSecurityLevel();
    }

    public EcardHCEPersonalization (Context context, URL url, String cookies) {
        this.url = url;
        this.cookies = cookies;
        this.fileSystem = new FileSystem(context);
    }

    /**
     * Built once per process. Every alias starting with PRK_SVS.label is opened, and each
     * ten-digit match in its certificate's subject name is added, so a subject "CN=1234567890"
     * yields "1234567890". Later calls return the same list, which personalize and deleteKeyPairs
     * then edit in place.
     */
    public static List<String> getSVNR() {

        if (SVNR != null) {
            return SVNR;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            SVNR = new LinkedList<>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                logger.debug("Alias: "+alias);
                if (alias.startsWith(PRK_SVS.label)) {
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                    X509Certificate cert = (X509Certificate) entry.getCertificate();
                    X500Principal subject = cert.getSubjectX500Principal();
                    logger.debug(subject.getName());
                    Pattern pattern = Pattern.compile("\\d{10}");
                    Matcher matcher = pattern.matcher(subject.getName());
                    while (matcher.find()) {
                        SVNR.add(matcher.group());
                    }
                }
            }
            return SVNR;
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks in two stages. First, the key store must hold both private keys and an SVS chain of
     * at least two certificates whose first two are currently valid. Then every required file and
     * record of the card must exist and be non-empty.
     */
    public boolean isPersonalized (String svnr) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!keyStore.isKeyEntry(PRK_CA_ICC.getKeyStoreAlias(svnr))) {
                return false;
            }
            if (!keyStore.isKeyEntry(PRK_SVS.getKeyStoreAlias(svnr))) {
                return false;
            }
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(PRK_SVS.getKeyStoreAlias(svnr), null);
            Certificate[] certs = entry.getCertificateChain();
            if (certs == null) {
                return false;
            }
            if (certs.length < 2) {
                return false;
            }
            // Only expiry yields false here; a certificate that is not yet valid is another
            // CertificateException and reaches the outer catch.
            try {
                ((X509Certificate) certs[0]).checkValidity();
                ((X509Certificate) certs[1]).checkValidity();
            } catch (CertificateExpiredException e) {
                return false;
            }
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new RuntimeException(e);
        }

        // Switches this instance's FileSystem to the checked card, so all reads below resolve
        // against that directory.
        fileSystem.selectVCard(svnr);
        try {
            // Record numbers are given explicitly, so no current record is needed. A missing file
            // raises HCEException, which the catch turns into false.
            byte[] content = fileSystem.readRecord(MF_EF_DIR, 1, 0);
            if (content.length <=0) {
                return false;
            }

            CardVerifiableCertificate rootCert = fileSystem.getCVCertificate(PUK_TA_ROOT);
            if (rootCert == null) {
                return false;
            }

            byte[] mfEfVersion = fileSystem.readRecord(MF_EF_VERSION, 1, 0);
            if (mfEfVersion.length <= 0) {
                return false;
            }

            content = fileSystem.readBinary(SVP_EF_EHIC);
            if (content.length <= 0) {
                return false;
            }

            content = fileSystem.readBinary(MF_EF_CVC_C_AUT);
            if (content.length <= 0) {
                return false;
            }

            content = fileSystem.readBinary(MF_EF_CVC_CA_CS);
            if (content.length <= 0) {
                return false;
            }

            content = fileSystem.readBinary(MF_EF_GDO);
            if (content.length <= 0) {
                return false;
            }

            content = fileSystem.readRecord(MF_EF_VERSION, 1, 0);
            if (content.length <= 0) {
                return false;
            }

            content = fileSystem.readRecord(SVS_EF_VERSION, 1, 0);
            if (content.length <= 0) {
                return false;
            }

            content = fileSystem.readRecord(SVP_EF_VERSION, 1, 0);
            if (content.length <= 0) {
                return false;
            }

            content = fileSystem.readBinary(SVP_EF_GRUNDDATEN);
            return content.length > 0;
        } catch (HCEException e) {
            return false;
        }
    }

    /**
     * The id joins the cached list first, then both key pairs are generated and the server is
     * asked for data built on their public keys. Only after that are the SVS chain and the files
     * written, ending with EF_EHIC, which is derived from EF_GDO.
     */
    public void personalize (String svnr, boolean strongBoxPreferred) throws Exception {
        if (!getSVNR().contains(svnr)) {
            getSVNR().add(svnr);
        }

        try {
            // The SVS key may sign, verify and agree keys, while the CA_ICC key is limited to key
            // agreement.
            KeyPair kpSVS = generateKeyPair(PRK_SVS.getKeyStoreAlias(svnr),
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY | KeyProperties.PURPOSE_AGREE_KEY,
                    strongBoxPreferred);

            KeyPair kpCAICC = generateKeyPair(PRK_CA_ICC.getKeyStoreAlias(svnr),
                    KeyProperties.PURPOSE_AGREE_KEY, strongBoxPreferred);

            // The last argument fixes the request's force flag to true.
            EcardHCEPersonalizationData personalizationData =
                    getPersonalizationData(svnr, kpSVS.getPublic(), kpCAICC.getPublic(), true);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate[] chain = new Certificate[]{
                    personalizationData.getSVSCertificate(),
                    personalizationData.getSVCACertificate()
            };
            // Storing the private key again under its own alias replaces the entry's certificate
            // with the server's two-certificate chain, which isPersonalized later requires.
            keyStore.setKeyEntry(PRK_SVS.getKeyStoreAlias(svnr), kpSVS.getPrivate(), null, chain);

            fileSystem.selectVCard(svnr);


            createEFDir();

            // Both CVC files are stored as the raw bytes the server returned.
            fileSystem.addFile(MF_EF_CVC_C_AUT, personalizationData.getCvcCAUT());
            fileSystem.addFile(MF_EF_CVC_CA_CS, personalizationData.getCvcCACS());



            // The root certificate must verify against its own public key; a failed check throws
            // and triggers the rollback below.
            CardVerifiableCertificate c = new CardVerifiableCertificate(personalizationData.getCvcATBerRootCA());
            c.verify(c.getPublicKey());
            fileSystem.addCVCertificate(PUK_TA_ROOT, c);

            fileSystem.addRecord(MF_EF_VERSION, 1, personalizationData.getMfEfVersion());

            fileSystem.addFile(MF_EF_GDO, personalizationData.getEfGDO());

            fileSystem.addRecord(SVS_EF_VERSION, 1, personalizationData.getSvsEfVersion());
            fileSystem.addRecord(SVP_EF_VERSION, 1, personalizationData.getSvpEfVersion());

            fileSystem.addFile(SVP_EF_GRUNDDATEN, personalizationData.getEfGrunddaten());

            // Status records are numbered from 1, so status[0] becomes record 1 and status[2]
            // becomes record 3.
            if (personalizationData.hasEfStatus()) {
                byte[][] status = personalizationData.getEfStatus();
                for (int i = 0; i < status.length; i++) {
                    fileSystem.addRecord(SVP_EF_STATUS, i+1, status[i]);
                }
            }

            createSVPEFEHIC(personalizationData.getEfGDO());
        } catch (Exception e) {
            logger.error("Personalization failed with", e);
            deleteKeyPairs(svnr);
            // This id's directory, also when the failure came before it was selected and another
            // card is still selected on this instance.
            fileSystem.selectVCard(svnr);
            FileSystem.delete(fileSystem.getVCardDir());
            throw e;
        }
    }


    /**
     * Writes record 1 for SVP and record 2 for SVS. Each is a 0x61 TLV holding the application's
     * aid as 0x4F, its UTF-8 description as 0x50 and its id as 0x51. isPersonalized only checks
     * that record 1 is non-empty.
     */
    private void createEFDir () {
        try {
            ConstructedTLV svp = new ConstructedTLV(new Tag(0x61));
            svp.add(new PrimitiveTLV(new Tag(0x4F), HexString.parseHexString(SVP.aid)));
            svp.add(new PrimitiveTLV(new Tag(0x50), SVP.description.getBytes(StandardCharsets.UTF_8)));
            svp.add(new PrimitiveTLV(new Tag(0x51), HexString.parseHexString(SVP.id)));
            fileSystem.addRecord(MF_EF_DIR, 1, svp.getBytes());

            ConstructedTLV svs = new ConstructedTLV(new Tag(0x61));
            svs.add(new PrimitiveTLV(new Tag(0x4F), HexString.parseHexString(SVS.aid)));
            svs.add(new PrimitiveTLV(new Tag(0x50), SVS.description.getBytes(StandardCharsets.UTF_8)));
            svs.add(new PrimitiveTLV(new Tag(0x51), HexString.parseHexString(SVS.id)));
            fileSystem.addRecord(MF_EF_DIR, 2, svs.getBytes());

        } catch (TLVEncodingException | HCEException e) {
            logger.error("Create EF_DIR failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * EF_GDO must parse as a TLV, or the TLVEncodingException becomes a RuntimeException. Each
     * value byte turns into two hex characters, so a 4-byte value gives an 8-byte element. That
     * element sits in a SET next to an object identifier, both inside nested SEQUENCEs.
     */
    private void createSVPEFEHIC (byte[] efGDO) {
        try {
            // The value of EF_GDO, hex-encoded, becomes the content of EF_EHIC
            byte[] uid = HexString.hexifyByteArray(TLV.factory(new ParseBuffer(efGDO)).getValue()).getBytes(StandardCharsets.UTF_8);
            ConstructedTLV ber = new ConstructedTLV(Tag.TAG_SEQUENCE)
                    .add(
                        new ConstructedTLV(Tag.TAG_SEQUENCE)
                            .add(new ObjectIdentifier("1.2.40.0.10.1.4.1.22"))
                            .add(new ConstructedTLV(Tag.TAG_SET)
                                    .add(new PrimitiveTLV(18, uid))
                            )
                    );
            fileSystem.addFile(SVP_EF_EHIC, ber.getBytes());
        } catch (TLVEncodingException | HCEException e) {
            logger.error("Create EF_EHIC failed", e);
            throw new RuntimeException(e);
        }

    }


    /**
     * Creates an EC key pair in the Android key store under the given alias, with no digest and
     * with StrongBox backing set exactly as the flag asks. The private key stays in the store.
     */
    private KeyPair generateKeyPair (String alias, int purposes, boolean strongBoxBacked) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

        kpg.initialize(new KeyGenParameterSpec.Builder(
                alias, purposes)
                .setDigests(KeyProperties.DIGEST_NONE)
                .setIsStrongBoxBacked(strongBoxBacked)
                .build());

        return kpg.generateKeyPair();
    }

    /**
     * Each public key is sent base64 in its standard encoding, alongside the id and the force
     * flag. The reply body is parsed as one JSON object and handed to EcardHCEPersonalizationData.
     */
    private EcardHCEPersonalizationData getPersonalizationData (String svnr, PublicKey pkSVS,
                                                                PublicKey pkCAICC, boolean test) throws IOException {

        JSONObject request = new JSONObject();
        try {
            request.put("svnr", svnr);
            Base64.Encoder base64 = Base64.getEncoder();
            request.put("PuK_SV", base64.encodeToString(pkSVS.getEncoded()));
            request.put("PuK_CA_ICC", base64.encodeToString(pkCAICC.getEncoded()));
            request.put("force", test);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        byte[] response = sendRequest(request);

        try {
            JSONObject reply = new JSONObject(new String(response));
            return new EcardHCEPersonalizationData(reply);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writing a body makes HttpURLConnection send a POST. Chunked streaming with 0 picks the
     * default chunk size, so no Content-Length is computed up front.
     */
    private byte[] sendRequest (JSONObject request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) this.url.openConnection();
        if (this.cookies != null) {
            connection.addRequestProperty("Cookie", this.cookies);
        }
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(0);

        // Closing the output stream completes the request before the response is read.
        OutputStream os = new BufferedOutputStream(connection.getOutputStream());
        os.write(request.toString().getBytes(StandardCharsets.UTF_8));
        os.flush();
        os.close();

        byte[] data = readFully(connection);
        connection.disconnect();
        return data;
    }

    private static byte[] readFully(HttpURLConnection connection) throws IOException {
        // A zero Content-Length yields null. Without Content-Length (-1), as with a chunked
        // response, the body is read to its end.
        int length = connection.getContentLength();
        if (length < 0) {
            try (InputStream in = connection.getInputStream()) {
                return DataModel.readAllBytes(in);
            }
        }
        if (length <= 0) {
            return null;
        }
        // With a known length, reading continues until that many bytes arrive or the stream ends.
        // A 5-byte body delivered as 3 then 2 bytes fills positions 0 to 2 and then 3 to 4. Bytes
        // that never arrive stay zero.
        byte[] data = new byte[length];
        InputStream in = new BufferedInputStream(connection.getInputStream());
        int n;
        int i = 0;
        try {
            while (length > 0 && (n = in.read(data, i, length)) != -1) {
                i += n;
                length -= n;
            }
        } finally {
            in.close();
        }
        return data;
    }
}
