// Stand-in for zenlarel's ECSignature: converts ECDSA signatures between plain r || s and DER.
package de.zenlarel.opencard.eac.cvc;

import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.TLVEncodingException;
import de.zenlarel.tlv.Tag;

import java.math.BigInteger;
import java.security.SignatureException;

/**
 * Plain signatures (BSI TR-03111: r || s, each of the same fixed length) as used on cards,
 * DER signatures (SEQUENCE { INTEGER r, INTEGER s }) as the JCA uses them.
 */
public final class ECSignature {

    private static final Tag TAG_INTEGER = new Tag(0x02);

    private ECSignature() {
    }

    /** Plain r || s to DER. */
    public static byte[] wrapSignature(byte[] plain) throws SignatureException {
        if (plain == null || plain.length == 0 || (plain.length & 1) != 0) {
            throw new SignatureException("Plain signature must have an even, non-zero length");
        }
        int n = plain.length / 2;
        byte[] r = new byte[n];
        byte[] s = new byte[n];
        System.arraycopy(plain, 0, r, 0, n);
        System.arraycopy(plain, n, s, 0, n);
        try {
            return new ConstructedTLV(Tag.TAG_SEQUENCE)
                    .add(new PrimitiveTLV(TAG_INTEGER, new BigInteger(1, r).toByteArray()))
                    .add(new PrimitiveTLV(TAG_INTEGER, new BigInteger(1, s).toByteArray()))
                    .getBytes();
        } catch (TLVEncodingException e) {
            throw new SignatureException(e);
        }
    }

    /** DER to plain r || s with length bytes for each of r and s. */
    public static byte[] unwrapSignature(byte[] der, int length) throws SignatureException {
        try {
            ConstructedTLV seq = new ConstructedTLV(der);
            TLV r = seq.get(0);
            TLV s = seq.get(1);
            if (!seq.getTag().equals(Tag.TAG_SEQUENCE) || !r.getTag().equals(TAG_INTEGER)
                    || !s.getTag().equals(TAG_INTEGER)) {
                throw new SignatureException("Not a DER ECDSA signature");
            }
            byte[] out = new byte[2 * length];
            System.arraycopy(PublicKeyTLV.toUnsignedByteArray(new BigInteger(r.getValue()), length), 0, out, 0, length);
            System.arraycopy(PublicKeyTLV.toUnsignedByteArray(new BigInteger(s.getValue()), length), 0, out, length, length);
            return out;
        } catch (TLVEncodingException | IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new SignatureException("Not a DER ECDSA signature", e);
        }
    }
}
