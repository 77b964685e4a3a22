// Stand-in for zenlarel's PublicKeyTLV: the public key data object (7F49) of BSI TR-03110.
package de.zenlarel.opencard.eac.cvc;

import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.ObjectIdentifier;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.Tag;

import java.math.BigInteger;
import java.util.List;

/**
 * Public key data object: an algorithm OID (06) followed by key-type specific objects.
 */
public class PublicKeyTLV extends ConstructedTLV {

    static final Tag TAG = new Tag(0x7F49);
    static final Tag TAG_OID = new Tag(0x06);

    protected PublicKeyTLV(List<TLV> children) {
        super(TAG, children);
    }

    /** The algorithm identifier. */
    public ObjectIdentifier getObjectIdentifier() {
        return (ObjectIdentifier) findTag(TAG_OID, null);
    }

    /**
     * The value as an unsigned big-endian number of exactly length bytes, zero-padded on the left.
     *
     * @throws IllegalArgumentException if the value is negative or does not fit
     */
    public static byte[] toUnsignedByteArray(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        int skip = raw.length > 1 && raw[0] == 0 ? 1 : 0;
        int n = raw.length - skip;
        if (value.signum() < 0 || n > length) {
            throw new IllegalArgumentException("Value does not fit in " + length + " unsigned bytes");
        }
        byte[] out = new byte[length];
        System.arraycopy(raw, skip, out, length - n, n);
        return out;
    }
}
