/*
 * Holds the emulated card's authentication state and serves its key material. It reads X.509
 * certificates and private keys from the Android keystore under aliases tied to the selected
 * virtual card, and reads CV certificates through the FileSystem. Terminal authentication needs
 * its calls in order: setCHRForVerification picks an issuer, verifyCertificate checks the
 * terminal's certificate against it, and setCRTForAT records the terminal ID. generateChallenge
 * must come before performTerminalAuthentication, and a successful performTerminalAuthentication
 * is what allows prepareChipAuthentication to build a ChipAuthentication. resetAuthentication
 * clears all of this per-session state.
 */
package at.co.callara.ecard.nfc.android.hce.model;

import at.co.callara.ecard.nfc.android.hce.EcardHostEmulationService;
import at.co.callara.ecard.nfc.android.hce.HCEException;
import at.co.callara.ecard.nfc.android.hce.enumerations.FileID;
import at.co.callara.ecard.nfc.android.hce.enumerations.KeyID;
import at.co.callara.ecard.nfc.android.hce.enumerations.StatusWord;

import de.zenlarel.opencard.eac.CardVerifiableCertificate;
import de.zenlarel.opencard.eac.cvc.ECPublicKeyTLV;
import de.zenlarel.opencard.eac.cvc.ECSignature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataModel {
    private static final Logger logger = LoggerFactory.getLogger(DataModel.class);
    /**
     * Object identifier value that setCRTForInternalAT accepts as the algorithm, and that
     * ChipAuthentication uses to label the public key it MACs.
     */
    public static final byte[] OID_ID_CA_ECDH_AES_CBC_CMAC_128 = {0x04, 0x00, 0x7f, 0x00, 0x07, 0x02, 0x02, 0x03, 0x02, 0x02};

    private final EcardHostEmulationService service;
    private final FileSystem fileSystem;

    /**
     * Caches filled by the certificate getters and by verifyCertificate; resetAuthentication
     * leaves them in place.
     */
    private CardVerifiableCertificate berRootCACert;
    private CardVerifiableCertificate berCACert;

    /**
     * Set by setCHRForVerification and used by verifyCertificate to check the next certificate.
     */
    CardVerifiableCertificate issuerCertificate;
    private CardVerifiableCertificate verifiedCertificate;
    private byte[] idIFD;
    /**
     * Copied from idIFD only after a terminal signature verifies, so prepareChipAuthentication
     * depends on terminal authentication having succeeded.
     */
    private byte[] authenticIdIFD;
    private byte[] challenge;
    private Integer chat;

    public DataModel(EcardHostEmulationService service, FileSystem fileSystem) {
        this.service = service;
        this.fileSystem = fileSystem;
    }

    public void resetAuthentication() {
        issuerCertificate = null;
        verifiedCertificate = null;
        idIFD = null;
        authenticIdIFD = null;
        challenge = null;
        chat = null;
    }

    public void reset() {
        resetAuthentication();
        // Besides clearing the authentication state, passes null to the file system's selection.
        fileSystem.select(null);
    }

    public byte[] readBinary(FileID fid, int offset, int length) throws HCEException {
        // Only the two certificate files come from the keystore chain; every other file id is read
        // from the file system.
        if (fid == FileID.SVS_EF_C_X509_CH_AUT || fid == FileID.SVS_EF_C_X509_CH_CS) {
            return readCertificate(fid, offset, length);
        } else {
            return fileSystem.readBinary(fid, offset, length);
        }
    }

    private byte[] readCertificate(FileID fid, int offset, int length) throws HCEException {
        X509Certificate certificate = getCertificate(fid);
        try {
            byte[] bytes = certificate.getEncoded();
            // If the read starts at 0 and the requested length covers the whole encoding, the full
            // encoding is returned without copying.
            if(offset == 0 && bytes.length <= length) {
                return bytes;
            }
            // An offset equal to the length is not rejected and yields an empty array.
            if (offset > bytes.length) {
                throw new HCEException("Offset addresses a byte beyond the end of file", StatusWord.WRONG_P1_P2);
            }
            if (offset + length > bytes.length) {
                // Reads past the end are shortened. For example, a 1000-byte certificate read at
                // offset 900 with length 256 returns 100 bytes.
                length = bytes.length - offset;
            }
            byte[] result = new byte[length];
            System.arraycopy(bytes, offset, result, 0, result.length);
            return result;
        } catch (CertificateEncodingException e) {
            throw new HCEException("Certificate encoding error", e, StatusWord.GENERAL_ERROR);
        }
    }

    private X509Certificate getCertificate(FileID fid) throws HCEException {
        // The first chain element is served as the authentication certificate and the second as
        // the signing certificate. A chain with one element serves only the first. Without a key
        // entry there is no chain either.
        KeyStore.PrivateKeyEntry entry = getEntry(KeyID.PRK_SVS);
        Certificate[] chain = entry == null ? null : entry.getCertificateChain();
        if(chain == null) {
            throw new HCEException("File " + fid + " not found", StatusWord.REFERENCE_DATA_NOT_FOUND);
        } else  if(fid == FileID.SVS_EF_C_X509_CH_AUT) {
            return (X509Certificate) chain[0];
        } else if(fid == FileID.SVS_EF_C_X509_CH_CS) {
            if(chain.length < 2) {
                throw new HCEException("File " + fid + " not found", StatusWord.REFERENCE_DATA_NOT_FOUND);
            } else {
                return (X509Certificate) chain[1];
            }
        } else {
            throw new HCEException("File " + fid + " not found", StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
    }

    private KeyStore.PrivateKeyEntry getEntry(KeyID keyID) {
        // The alias depends on the currently selected virtual card, so the same key id can resolve
        // to different entries.
        String alias = keyID.getKeyStoreAlias(fileSystem.getSelectedVCard());
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance has to be loaded, here with no parameters, before
            // entries can be read. An alias with no entry yields null.
            keyStore.load(null);
            return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] readResource(int reference) throws HCEException {
        try (InputStream is = service.getResources().openRawResource(reference)) {
            return readAllBytes(is);
        } catch (IOException e) {
            throw new HCEException("Reading failed with ", e, StatusWord.GENERAL_ERROR);
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; an empty stream gives an empty
     * array. The stream is not closed here, which readResource does through try-with-resources.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        final int bufLen = 1024;
        byte[] buf = new byte[bufLen];
        int readLen;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((readLen = inputStream.read(buf)) != -1)
            outputStream.write(buf, 0, readLen);

        return outputStream.toByteArray();
    }

    public PrivateKey getPrKCAICC() throws HCEException {
        return getEntry(KeyID.PRK_CA_ICC).getPrivateKey();
    }

    public PrivateKey getSVPrivateKey() throws HCEException {
        return getEntry(KeyID.PRK_SVS).getPrivateKey();
    }

    public X509Certificate getSVCertificate() throws HCEException {
        return getCertificate(FileID.SVS_EF_C_X509_CH_AUT);
    }

    public CardVerifiableCertificate getATBerCACertificate() throws HCEException {
        try {
            // Loading the root certificate first is required, because the stored BerCA certificate
            // is accepted only if it verifies under the root key.
            CardVerifiableCertificate cert = getATBerRootCACertificate();
            CardVerifiableCertificate atBerCa = fileSystem.getCVCertificate(KeyID.PUK_TA_BERCA);
            // A missing BerCA certificate is not an error: null is returned and berCACert keeps
            // its previous value.
            if(atBerCa == null) {
                return null;
            }
            atBerCa.verify(cert.getPublicKey());
            berCACert = atBerCa;
            return atBerCa;
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
            throw new HCEException("Error parsing ATBerCA1T certificate", e, StatusWord.GENERAL_ERROR);
        }
    }

    public CardVerifiableCertificate getATBerRootCACertificate() throws HCEException {
        try {
            CardVerifiableCertificate cert = fileSystem.getCVCertificate(KeyID.PUK_TA_ROOT);
            if (cert == null) {
                throw new HCEException("Error ATBerRCA1T certificate not found", StatusWord.GENERAL_ERROR);
            }
            berRootCACert = cert;
            return cert;
        } catch (HCEException e) {
            // Every failure, including a missing root certificate, is rethrown with the parsing
            // message and GENERAL_ERROR.
            throw new HCEException("Error parsing ATBerRCA1T certificate", e, StatusWord.GENERAL_ERROR);
        }
    }

    public void setCHRForVerification(String chr) throws HCEException {
        // Cleared first so that a reference that is not found leaves no issuer selected, and
        // verifyCertificate then refuses to run.
        issuerCertificate = null;
        if(berRootCACert == null) {
            // This loads both the root and, if stored, the BerCA certificate. The root is matched
            // first, and BerCA only if it is present.
            getATBerCACertificate();
        }
        if(chr.equals(berRootCACert.getCertificateHolderReference().toString())) {
            issuerCertificate = berRootCACert;
        } else if(berCACert != null && chr.equals(berCACert.getCertificateHolderReference().toString())) {
            issuerCertificate = berCACert;
        } else {
            throw new HCEException("Public key reference " + chr + " not found", StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
    }

    /**
     * verifiedCertificate is set only after the signature check passes, so a failure leaves the
     * previously verified certificate in place.
     */
    public void verifyCertificate(CardVerifiableCertificate certificate) throws HCEException {
        if (issuerCertificate == null) {
            throw new HCEException("No public key selected in CRT DST", StatusWord.CONDITION_OF_USE_NOT_SATISFIED);
        }
        try {
            certificate.verify(issuerCertificate.getPublicKey());
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
            throw new HCEException("Signature verification failed", e, StatusWord.INCORRECT_CDATA);
        }
        // A certificate verified under the root key is stored as the new BerCA certificate, both
        // in the file system and in the cache, so later references can name it.
        if(issuerCertificate.equals(berRootCACert)) {
            updateBerCA(certificate);
        }
        verifiedCertificate = certificate;
    }

    private void updateBerCA(CardVerifiableCertificate certificate) throws HCEException {
        fileSystem.addCVCertificate(KeyID.PUK_TA_BERCA, certificate);
        berCACert = certificate;
    }

    public void checkSVSKeyReference(byte keyIDP, byte uq) throws HCEException {
        // The reference byte must have its top bit set, and its low 7 bits must equal the PRK_SVS
        // id; for example, an id of 0x03 requires 0x83.
        if ((keyIDP & 0x80) != 0x80) {
            throw new HCEException("Key Id not found", StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
        if ((keyIDP & 0x7F) != KeyID.PRK_SVS.id) {
            throw new HCEException("Key must be " + KeyID.PRK_SVS, StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
        if(uq != 0x40) {
            throw new HCEException("Invalid uq", StatusWord.INCORRECT_CDATA);
        }
    }

    /**
     * Checks the terminal's OID and CHR against the certificate verified last, then stores the
     * terminal ID for the signature check in performTerminalAuthentication.
     */
    public void setCRTForAT(byte[] algoOID, String chr, byte[] idIFD) throws HCEException {
        if (verifiedCertificate == null) {
            throw new HCEException("No verified public key", StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
        if (!Arrays.equals(verifiedCertificate.getCVCertificate().getCertificateBody().getPublicKeyTLV().getObjectIdentifier().getValue(), algoOID)) {
            throw new HCEException("Public key OID not found", StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
        if (!chr.equals(verifiedCertificate.getCertificateHolderReference().toString())) {
            throw new HCEException("CHR not found", StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
        this.idIFD = idIFD;
    }

    public void setCRTForInternalAT(byte[] algoOID, Byte keyID) throws HCEException {
        // A null algorithm or key id means the value was absent and is accepted, and only values
        // that are present are checked.
        if (algoOID != null && !Arrays.equals(algoOID, OID_ID_CA_ECDH_AES_CBC_CMAC_128)) {
            throw new HCEException("Invalid algorithm", StatusWord.INCORRECT_CDATA);
        }
        if (keyID != null && keyID.byteValue() != KeyID.PRK_CA_ICC.id) {
            throw new HCEException("Invalid key id", StatusWord.REFERENCE_DATA_NOT_FOUND);
        }
    }

    public StatusWord performTerminalAuthentication(byte[] signature) throws HCEException {
        // Cleared first so that any failure below leaves no access rights granted.
        chat = null;
        if (idIFD == null) {
            throw new HCEException("No public key selected", StatusWord.CONDITION_OF_USE_NOT_SATISFIED);
        }
        if(challenge == null) {
            throw new HCEException("No challenge requested", StatusWord.CONDITION_OF_USE_NOT_SATISFIED);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] signedData;
        try {
            out.write(challenge);
            // The challenge is cleared as soon as it has been copied, so it can serve only one
            // attempt, whether or not the signature then verifies.
            challenge = null;
            out.write(idIFD);
            // The terminal must have signed the challenge followed by the terminal ID.
            signedData = out.toByteArray();
        } catch (IOException e) {
            throw new HCEException("Internal error", StatusWord.GENERAL_ERROR);
        }
        try {
            Signature verification = Signature.getInstance("SHA256withECDSA");
            verification.initVerify(verifiedCertificate.getPublicKey());
            verification.update(signedData);
            // The raw signature bytes are passed through ECSignature.wrapSignature before
            // Signature.verify checks them.
            if(!verification.verify(ECSignature.wrapSignature(signature))) {
                throw new HCEException("Authentication failed", StatusWord.AUTHENTICATION_FAILED);
            }
            // Takes the second element of the terminal certificate's authorization template, and
            // reads its first two value bytes as the rights.
            byte[] cvTAChat = verifiedCertificate.getCVCertificate().getCertificateBody().getCertificateHolderAuthorizationTemplate().get(1).getValue();
            // The first two CHAT value bytes are combined high byte first, unsigned. For example,
            // 0x01 0x83 gives 0x0183.
            int chatCV = ((cvTAChat[0] & 0xFF) << 8) + (cvTAChat[1] & 0xFF);
            byte[] cvCAChat = berCACert.getCVCertificate().getCertificateBody().getCertificateHolderAuthorizationTemplate().get(1).getValue();
            int chatTA = ((cvCAChat[0] & 0xFF) << 8) + (cvCAChat[1] & 0xFF);
            // The effective rights are the bits granted by both certificates. For example, 0x0183
            // & 0x0103 gives 0x0103. This needs berCACert to be loaded.
            chat = chatCV & chatTA;
            authenticIdIFD = idIFD;
            return StatusWord.OK;
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new HCEException("Authentication failed", e, StatusWord.INCORRECT_CDATA);
        }
    }

    public Integer getChat() {
        return chat;
    }

    public ChipAuthentication prepareChipAuthentication(byte[] pcdPub, boolean p1IsNoHint) throws HCEException {
        if(authenticIdIFD == null) {
            throw new HCEException("No PuK.CA_PCD ", StatusWord.SECURITY_STATUS_NOT_SATISFIED);
        }
        if(!p1IsNoHint) {
            // The ID length must be half of the point encoding without its leading byte. For
            // example, a 65-byte uncompressed point requires a 32-byte ID. When p1IsNoHint is
            // true, this comparison is skipped entirely.
            if (authenticIdIFD.length != ((pcdPub.length)-1)>>1) {
                throw new HCEException("The ephemeral public key PuK.CA_PCD doesn't match", StatusWord.INCORRECT_CDATA);
            }
            // the authenticated ID must equal the key's x coordinate following the encoding byte
            for (int i = 0; i < authenticIdIFD.length; i++) {
                if(authenticIdIFD[i] != pcdPub[i+1]) {
                    throw new HCEException("The ephemeral public key PuK.CA_PCD doesn't match", StatusWord.SECURITY_STATUS_NOT_SATISFIED);
                }
            }
        }
        final ECPublicKey publicKey;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            // The curve parameters for the terminal's point come from the root CA public key, so
            // the point is interpreted on that key's curve.
            ECPublicKeySpec kSpec = keyFactory.getKeySpec(getATBerRootCACertificate().getPublicKey(), ECPublicKeySpec.class);
            ECPoint point = ECPublicKeyTLV.decodePoint(pcdPub);
            publicKey = (ECPublicKey) keyFactory.generatePublic(new ECPublicKeySpec(point, kSpec.getParams()));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new HCEException("Invalid ephemeral public key PuK.CA_PCD", e, StatusWord.INCORRECT_CDATA);
        }
        return new ChipAuthentication(getPrKCAICC(), publicKey);
    }

    /**
     * Each call replaces any earlier challenge; a length of 8 gives 8 random bytes, and these must
     * be signed in performTerminalAuthentication.
     */
    public byte[] generateChallenge(int length) {
        challenge = new byte[length];
        new SecureRandom().nextBytes(challenge);
        return challenge;
    }
}
