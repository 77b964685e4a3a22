// Stand-in for the OpenCard Framework's CommandAPDU: the bytes of a command sent to a card.
package opencard.core.terminal;

/**
 * A command APDU held as its encoded bytes.
 */
public class CommandAPDU {

    private final byte[] buffer;
    private boolean queueable;

    public CommandAPDU(byte[] apdu) {
        buffer = apdu.clone();
    }

    /** The byte at index, as an unsigned value 0..255. */
    public int getByte(int index) {
        return buffer[index] & 0xFF;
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

    public boolean isQueueable() {
        return queueable;
    }

    public void setQueueable(boolean queueable) {
        this.queueable = queueable;
    }
}
