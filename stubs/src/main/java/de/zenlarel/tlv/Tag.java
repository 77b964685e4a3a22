// Stand-in for zenlarel's Tag: the identifier octets of a BER-TLV object (class, constructed bit, number).
package de.zenlarel.tlv;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A BER tag, held as its encoded bytes. Tags compare equal when their encodings are equal.
 */
public class Tag {

    public static final Tag TAG_SEQUENCE = new Tag(0x30);
    public static final Tag TAG_SET = new Tag(0x31);

    private final byte[] bytes;

    /** From the encoded tag read as a big-endian number, e.g. 0x7F21 or 0x86. */
    public Tag(int value) {
        int n = 1;
        while (n < 4 && (value >>> (8 * n)) != 0) {
            n++;
        }
        bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) (value >>> (8 * (n - 1 - i)));
        }
    }

    /**
     * From its parts, e.g. (0x21, (byte) 0x40, true) gives 7F21.
     *
     * @param tagClass the class bits as they stand in the first byte: 0x00, 0x40, 0x80 or 0xC0
     */
    public Tag(int number, byte tagClass, boolean constructed) {
        int first = (tagClass & 0xC0) | (constructed ? 0x20 : 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (number < 0x1F) {
            out.write(first | number);
        } else {
            out.write(first | 0x1F);
            int shift = 28;
            while (shift > 0 && (number >>> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write(0x80 | ((number >>> shift) & 0x7F));
            }
            out.write(number & 0x7F);
        }
        bytes = out.toByteArray();
    }

    private Tag(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Reads one tag (single or multi-byte) from the buffer. */
    static Tag read(ParseBuffer pb) throws TLVEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b = pb.read();
        out.write(b);
        if ((b & 0x1F) == 0x1F) {
            do {
                if (out.size() > 4) {
                    throw new TLVEncodingException("Tag too long");
                }
                b = pb.read();
                out.write(b);
            } while ((b & 0x80) != 0);
        }
        return new Tag(out.toByteArray());
    }

    /** The tag number without class and constructed bits, e.g. 0x21 for 7F21 and 0x0E for 8E. */
    public int getNumber() {
        if ((bytes[0] & 0x1F) != 0x1F) {
            return bytes[0] & 0x1F;
        }
        int n = 0;
        for (int i = 1; i < bytes.length; i++) {
            n = (n << 7) | (bytes[i] & 0x7F);
        }
        return n;
    }

    boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && Arrays.equals(bytes, ((Tag) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexString.hexifyByteArray(bytes);
    }
}
