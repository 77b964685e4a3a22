/*
 * Runs the card side of chip authentication. An ECDH agreement between the card's private key and
 * the terminal's ephemeral public key gives a shared secret, and an AES encryption key and an AES
 * MAC key are derived from it with a fresh 8-byte nonce. performChipAuthentication has to run
 * before getSecureMessagingChannel, because only it sets the nonce and both keys. The token it
 * returns carries the nonce and a truncated CMAC over the terminal key.
 */
package at.co.callara.ecard.nfc.android.hce.model;

import at.co.callara.ecard.nfc.android.hce.HCEException;
import at.co.callara.ecard.nfc.android.hce.apdu.SecureMessaging;
import at.co.callara.ecard.nfc.android.hce.enumerations.StatusWord;

import de.zenlarel.opencard.eac.cvc.ECPublicKeyTLV;
import de.zenlarel.opencard.security.MessageAuthenticationCode;
import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.ObjectIdentifier;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.TLVEncodingException;
import de.zenlarel.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChipAuthentication {
    private static final Logger logger = LoggerFactory.getLogger(ChipAuthentication.class);

    private final PrivateKey caICC;
    private final ECPublicKey pcd;

    /**
     * All three are set by performChipAuthentication, and each call replaces them with values from
     * a new nonce.
     */
    private byte[] nonce;
    private SecretKey kenc, kmac;

    public ChipAuthentication(PrivateKey caICC, ECPublicKey pcd) {
        this.caICC = caICC;
        this.pcd = pcd;
    }

    public byte[] performChipAuthentication() throws HCEException {
        // Generate a nonce
        nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        // Compute K.sh using the card’s Sk.IC-DH and the terminal’s Pk.PCD-DH
        final KeyAgreement keyAgreement;
        final byte[] secretKey;
        try {
            // The agreement runs in the AndroidKeyStore provider, which is where
            // DataModel.getPrKCAICC gets the private key from.
            keyAgreement = KeyAgreement.getInstance("ECDH", "AndroidKeyStore");
            keyAgreement.init(caICC);
            // There is only one other party, so the single doPhase call is marked as the last
            // phase.
            keyAgreement.doPhase(pcd, true);
            secretKey = keyAgreement.generateSecret();
            // The same secret and nonce are used for both keys, and only the counter differs: 1
            // gives the encryption key and 2 gives the MAC key.
            kenc = deriveKey(secretKey, 1, nonce);
            kmac = deriveKey(secretKey, 2, nonce);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException e) {
            throw new HCEException("Key agreement failed", e, StatusWord.GENERAL_ERROR);
        }

        return createAuthenticationToken(pcd);
    }

    private byte[] createAuthenticationToken(PublicKey publicKey) throws HCEException {
        // Construct MAC_K.MAC(Pk.PCD-DH)
        ECPublicKeyTLV tlv = new ECPublicKeyTLV(new ObjectIdentifier(DataModel.OID_ID_CA_ECDH_AES_CBC_CMAC_128), (ECPublicKey) publicKey, false);
        final byte[] hash;
        try {
            MessageAuthenticationCode mac = MessageAuthenticationCode.getInstance("AESCMAC", null);
            mac.init(kmac);
            hash = mac.doFinal(tlv.getBytes());
        } catch (GeneralSecurityException e) {
            throw new HCEException("AES CMAC failed", e, StatusWord.GENERAL_ERROR);
        }
        // only used the first 8 bytes of hash
        byte[] mac = new byte[8];
        // AES-CMAC gives 16 bytes, and only the first 8 are kept as the token's MAC.
        System.arraycopy(hash, 0, mac, 0, mac.length);

        // Wrap nonce and mac in a dynamic authentication data template
        final byte[] result;
        try {
            // With BER short-form lengths the template encodes as 7C 14 81 08 <nonce> 82 08 <mac>,
            // 22 bytes in all.
            ConstructedTLV in = new ConstructedTLV(new Tag(0x7C));
            in.add(new PrimitiveTLV(new Tag(0x81), nonce));
            in.add(new PrimitiveTLV(new Tag(0x82), mac));
            result = in.getBytes();
        } catch (TLVEncodingException e) {
            throw new HCEException("AES CMAC failed", e, StatusWord.GENERAL_ERROR);
        }
        return result;
    }

    /**
     * Hashes secret || nonce || 00 00 00 || counter with SHA-1 and keeps the first 16 of its 20
     * bytes as an AES-128 key. For example, counter 2 ends the input with 00 00 00 02.
     * out.write(int) writes only the low 8 bits, so the counter has to fit in one byte.
     */
    private SecretKey deriveKey(byte[] secret, int i, byte[] nonce) throws HCEException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(secret);
            out.write(nonce);
            out.write(new byte[3]);
            out.write(i);
            byte[] hash = MessageDigest.getInstance("SHA1").digest(out.toByteArray());
            byte[] result = new byte[16];
            System.arraycopy(hash, 0, result, 0, result.length);
            return new SecretKeySpec(result, "AES");
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new HCEException("Key derivation failed", e, StatusWord.GENERAL_ERROR);
        }
    }

    /**
     * Hands over kenc and kmac as they stand, which are null until performChipAuthentication has
     * run.
     */
    public SecureMessaging getSecureMessagingChannel() {
        return new SecureMessaging(kenc, kmac);
    }
}
