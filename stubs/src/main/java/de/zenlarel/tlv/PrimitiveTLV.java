// Stand-in for zenlarel's PrimitiveTLV: a BER-TLV object whose value is plain bytes.
package de.zenlarel.tlv;

/**
 * A TLV holding its value bytes as given.
 */
public class PrimitiveTLV extends TLV {

    private final byte[] value;

    public PrimitiveTLV(Tag tag, byte[] value) {
        super(tag);
        this.value = value == null ? new byte[0] : value;
    }

    /** With the tag given as its encoded value, e.g. 0x5A. */
    public PrimitiveTLV(int tag, byte[] value) {
        this(new Tag(tag), value);
    }

    /** Parses the first object in the encoding; any bytes after it are ignored. */
    public PrimitiveTLV(byte[] encoding) throws TLVEncodingException {
        this(readRaw(new ParseBuffer(encoding)));
    }

    private PrimitiveTLV(PrimitiveTLV raw) {
        this(raw.tag, raw.value);
    }

    @Override
    public byte[] getValue() {
        return value;
    }
}
