// Stand-in for the OpenCard Framework's ResponseAPDU: a card's answer including SW1 SW2.
package opencard.core.terminal;

/**
 * A response APDU: response data followed by the two status bytes.
 */
public class ResponseAPDU {

    private final byte[] buffer;

    public ResponseAPDU(byte[] apdu) {
        buffer = apdu.clone();
    }

    /** The internal buffer; its first getLength() bytes are the APDU. */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getLength() {
        return buffer.length;
    }

    /** A copy of the APDU bytes. */
    public byte[] getBytes() {
        return buffer.clone();
    }
}
