// Stand-in for zenlarel's ParseBuffer: a read position over a byte array for BER-TLV parsing.
package de.zenlarel.tlv;

/**
 * Reads bytes in order from an array. A null array reads as empty.
 */
public class ParseBuffer {

    private final byte[] data;
    private int pos;

    public ParseBuffer(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    public boolean hasRemaining() {
        return pos < data.length;
    }

    /** The next byte as 0..255. */
    int read() throws TLVEncodingException {
        if (!hasRemaining()) {
            throw new TLVEncodingException("Unexpected end of data at offset " + pos);
        }
        return data[pos++] & 0xFF;
    }

    /** The next n bytes. */
    byte[] read(int n) throws TLVEncodingException {
        if (n < 0 || n > data.length - pos) {
            throw new TLVEncodingException("Length " + n + " exceeds the " + (data.length - pos) + " bytes left");
        }
        byte[] out = new byte[n];
        System.arraycopy(data, pos, out, 0, n);
        pos += n;
        return out;
    }
}
