// Stand-in for zenlarel's TLVEncodingException: a malformed or inconsistent BER-TLV encoding.
package de.zenlarel.tlv;

/**
 * Thrown when bytes are not a valid BER-TLV encoding or a TLV cannot be built as asked.
 */
public class TLVEncodingException extends Exception {

    public TLVEncodingException(String message) {
        super(message);
    }
}
