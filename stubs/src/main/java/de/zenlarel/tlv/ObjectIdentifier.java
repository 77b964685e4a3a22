// Stand-in for zenlarel's ObjectIdentifier: an ASN.1 OBJECT IDENTIFIER as a BER-TLV with tag 06.
package de.zenlarel.tlv;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * An object identifier; the value is the BER content octets (without tag and length).
 */
public class ObjectIdentifier extends PrimitiveTLV {

    static final Tag TAG = new Tag(0x06);

    /** From the content octets, e.g. 04 00 7F 00 07 02 02 03 02 02. */
    public ObjectIdentifier(byte[] value) {
        super(TAG, value);
    }

    /** From dotted text, e.g. "1.2.40.0.10.1.4.1.22". */
    public ObjectIdentifier(String dotted) throws TLVEncodingException {
        super(TAG, encode(dotted));
    }

    private static byte[] encode(String dotted) throws TLVEncodingException {
        String[] parts = dotted.trim().split("\\.");
        try {
            if (parts.length < 2) {
                throw new TLVEncodingException("OID needs at least two arcs: " + dotted);
            }
            BigInteger first = new BigInteger(parts[0]);
            BigInteger second = new BigInteger(parts[1]);
            if (first.signum() < 0 || first.intValue() > 2 || second.signum() < 0
                    || (first.intValue() < 2 && second.intValue() > 39)) {
                throw new TLVEncodingException("Invalid first arcs: " + dotted);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeArc(out, first.multiply(BigInteger.valueOf(40)).add(second));
            for (int i = 2; i < parts.length; i++) {
                BigInteger arc = new BigInteger(parts[i]);
                if (arc.signum() < 0) {
                    throw new TLVEncodingException("Negative arc: " + dotted);
                }
                writeArc(out, arc);
            }
            return out.toByteArray();
        } catch (NumberFormatException e) {
            throw new TLVEncodingException("Not a dotted OID: " + dotted);
        }
    }

    /** Base 128, high bit set on all but the last byte. */
    private static void writeArc(ByteArrayOutputStream out, BigInteger arc) {
        int groups = Math.max(1, (arc.bitLength() + 6) / 7);
        for (int g = groups - 1; g >= 0; g--) {
            int b = arc.shiftRight(7 * g).intValue() & 0x7F;
            out.write(g > 0 ? b | 0x80 : b);
        }
    }
}
