// Stand-in for zenlarel's TLV: a BER-TLV data object and the parser that reads one from bytes.
package de.zenlarel.tlv;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A tag-length-value object. Encodings use definite lengths in the shortest form; the parser
 * also reads long forms of up to four length bytes. Two TLVs are equal when their encodings are.
 */
public abstract class TLV {

    protected final Tag tag;

    protected TLV(Tag tag) {
        this.tag = tag;
    }

    /**
     * Reads the next object from the buffer: a {@link ConstructedTLV} (with its parsed children)
     * for a constructed tag, an {@link ObjectIdentifier} for tag 06, else a {@link PrimitiveTLV}.
     */
    public static TLV factory(ParseBuffer pb) throws TLVEncodingException {
        Tag tag = Tag.read(pb);
        byte[] value = pb.read(readLength(pb));
        if (tag.isConstructed()) {
            ConstructedTLV c = new ConstructedTLV(tag);
            c.parseList(new ParseBuffer(value));
            return c;
        }
        if (tag.equals(ObjectIdentifier.TAG)) {
            return new ObjectIdentifier(value);
        }
        return new PrimitiveTLV(tag, value);
    }

    /** Reads the tag and length and returns tag and raw value, whatever the constructed bit says. */
    static PrimitiveTLV readRaw(ParseBuffer pb) throws TLVEncodingException {
        Tag tag = Tag.read(pb);
        return new PrimitiveTLV(tag, pb.read(readLength(pb)));
    }

    private static int readLength(ParseBuffer pb) throws TLVEncodingException {
        int b = pb.read();
        if (b < 0x80) {
            return b;
        }
        int n = b & 0x7F;
        if (n == 0 || n > 4) {
            throw new TLVEncodingException("Unsupported length form " + Integer.toHexString(b));
        }
        long len = 0;
        for (int i = 0; i < n; i++) {
            len = (len << 8) | pb.read();
        }
        if (len > Integer.MAX_VALUE) {
            throw new TLVEncodingException("Length too large");
        }
        return (int) len;
    }

    public Tag getTag() {
        return tag;
    }

    public abstract byte[] getValue();

    /** The number of value bytes. */
    public int getLength() {
        return getValue().length;
    }

    /** Tag, length and value. */
    public byte[] getBytes() {
        byte[] value = getValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(tag.getBytes());
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len < 0x100 ? 1 : len < 0x10000 ? 2 : len < 0x1000000 ? 3 : 4;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.writeBytes(value);
        return out.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TLV && Arrays.equals(getBytes(), ((TLV) o).getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }

    @Override
    public String toString() {
        return HexString.hexifyByteArray(getBytes());
    }
}
