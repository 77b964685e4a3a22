// Stand-in for zenlarel's GPSecureChannel: the interface of a GlobalPlatform secure channel.
package de.zenlarel.opencard.security;

import javax.crypto.SecretKey;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Protects commands and checks responses under negotiated session keys.
 */
public interface GPSecureChannel {

    /** Returns the command protected as the security level requires. */
    CommandAPDU wrap(CommandAPDU apdu, int keyset);

    /** Returns the response after verification (and decryption) as the security level requires. */
    ResponseAPDU unwrap(ResponseAPDU response, int keyset);

    /** Encrypts a key under the channel's data encryption key. */
    byte[] encryptKey(SecretKey key);
}
