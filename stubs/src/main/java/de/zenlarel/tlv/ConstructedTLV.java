// Stand-in for zenlarel's ConstructedTLV: a BER-TLV object whose value is a list of TLV objects.
package de.zenlarel.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A TLV with a constructed tag; its value is the encoding of its children in order.
 */
public class ConstructedTLV extends TLV {

    protected final List<TLV> children;

    /** An empty object; the tag must be a constructed one. */
    public ConstructedTLV(Tag tag) throws TLVEncodingException {
        super(tag);
        if (!tag.isConstructed()) {
            throw new TLVEncodingException("Tag " + tag + " is not constructed");
        }
        children = new ArrayList<>();
    }

    /** With the tag given as its encoded value, e.g. 0x30. */
    public ConstructedTLV(int tag) throws TLVEncodingException {
        this(new Tag(tag));
    }

    /** Parses the first object in the encoding and its children; bytes after it are ignored. */
    public ConstructedTLV(byte[] encoding) throws TLVEncodingException {
        this(readRaw(new ParseBuffer(encoding)));
    }

    private ConstructedTLV(PrimitiveTLV raw) throws TLVEncodingException {
        this(raw.getTag());
        parseList(new ParseBuffer(raw.getValue()));
    }

    /** For subclasses that build a known constructed object from the given children. */
    protected ConstructedTLV(Tag tag, List<TLV> children) {
        super(tag);
        if (!tag.isConstructed()) {
            throw new IllegalArgumentException("Tag " + tag + " is not constructed");
        }
        this.children = new ArrayList<>(children);
    }

    /** Appends a child and returns this object. */
    public ConstructedTLV add(TLV tlv) {
        children.add(tlv);
        return this;
    }

    /** Parses every remaining object of the buffer and appends them as children. */
    public void parseList(ParseBuffer pb) throws TLVEncodingException {
        while (pb.hasRemaining()) {
            children.add(TLV.factory(pb));
        }
    }

    /**
     * The first child with the given tag that comes after the child {@code after}, or from the
     * start when {@code after} is null. Null when there is none.
     */
    public TLV findTag(Tag tag, TLV after) {
        boolean searching = after == null;
        for (TLV child : children) {
            if (searching && child.getTag().equals(tag)) {
                return child;
            }
            searching |= child == after;
        }
        return null;
    }

    public TLV get(int index) {
        return children.get(index);
    }

    @Override
    public byte[] getValue() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLV child : children) {
            out.writeBytes(child.getBytes());
        }
        return out.toByteArray();
    }
}
