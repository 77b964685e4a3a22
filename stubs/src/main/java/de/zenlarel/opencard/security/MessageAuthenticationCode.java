// Stand-in for zenlarel's MessageAuthenticationCode: a MAC engine (e.g. AES-CMAC) looked up by name,
// by default from BouncyCastle.
package de.zenlarel.opencard.security;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Mac;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A thin wrapper around a JCA {@link Mac}.
 */
public class MessageAuthenticationCode {

    private static Provider bouncyCastle;

    private final Mac mac;

    private MessageAuthenticationCode(Mac mac) {
        this.mac = mac;
    }

    /**
     * @param algorithm a JCA MAC name, e.g. "AESCMAC"
     * @param provider  a provider name, or null for BouncyCastle (registered or not)
     */
    public static MessageAuthenticationCode getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if (provider != null) {
            return new MessageAuthenticationCode(Mac.getInstance(algorithm, provider));
        }
        return new MessageAuthenticationCode(Mac.getInstance(algorithm, bouncyCastle()));
    }

    private static synchronized Provider bouncyCastle() {
        if (bouncyCastle == null) {
            Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
            bouncyCastle = p != null ? p : new BouncyCastleProvider();
        }
        return bouncyCastle;
    }

    public void init(Key key) throws InvalidKeyException {
        mac.init(key);
    }

    /** The MAC over data; the engine is reset for the next use. */
    public byte[] doFinal(byte[] data) {
        return mac.doFinal(data);
    }
}
