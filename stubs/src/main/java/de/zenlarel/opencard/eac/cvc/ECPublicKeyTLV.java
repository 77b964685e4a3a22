// Stand-in for zenlarel's ECPublicKeyTLV: an elliptic curve public key data object (7F49) of BSI TR-03110.
package de.zenlarel.opencard.eac.cvc;

import de.zenlarel.tlv.ObjectIdentifier;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.TLVEncodingException;
import de.zenlarel.tlv.Tag;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

/**
 * EC public key object: 06 OID, optional domain parameters 81 prime, 82 a, 83 b, 84 generator,
 * 85 order, then 86 public point (uncompressed), then optional 87 cofactor.
 */
public class ECPublicKeyTLV extends PublicKeyTLV {

    /**
     * From a JCA key over a prime field.
     *
     * @param domainParameters whether to include the curve (81..85, 87) or only OID and point
     */
    public ECPublicKeyTLV(ObjectIdentifier oid, ECPublicKey key, boolean domainParameters) {
        super(build(oid, key, domainParameters));
    }

    /** From a parsed 7F49 object. */
    ECPublicKeyTLV(TLV parsed) throws TLVEncodingException {
        super(check(parsed));
    }

    private static List<TLV> build(ObjectIdentifier oid, ECPublicKey key, boolean domainParameters) {
        ECParameterSpec ps = key.getParams();
        int size = (ps.getCurve().getField().getFieldSize() + 7) / 8;
        List<TLV> list = new ArrayList<>();
        list.add(oid);
        if (domainParameters) {
            BigInteger p = ((ECFieldFp) ps.getCurve().getField()).getP();
            list.add(new PrimitiveTLV(0x81, toUnsignedByteArray(p, size)));
            list.add(new PrimitiveTLV(0x82, toUnsignedByteArray(ps.getCurve().getA(), size)));
            list.add(new PrimitiveTLV(0x83, toUnsignedByteArray(ps.getCurve().getB(), size)));
            list.add(new PrimitiveTLV(0x84, encodePoint(ps.getGenerator(), size)));
            list.add(new PrimitiveTLV(0x85, unsigned(ps.getOrder())));
        }
        list.add(new PrimitiveTLV(0x86, encodePoint(key.getW(), size)));
        if (domainParameters) {
            list.add(new PrimitiveTLV(0x87, unsigned(BigInteger.valueOf(ps.getCofactor()))));
        }
        return list;
    }

    private static List<TLV> check(TLV parsed) throws TLVEncodingException {
        List<TLV> list = CVCertificate.children(parsed, TAG);
        boolean oid = false;
        boolean point = false;
        for (TLV t : list) {
            oid |= t instanceof ObjectIdentifier;
            point |= t.getTag().equals(new Tag(0x86));
        }
        if (!oid || !point) {
            throw new TLVEncodingException("Public key lacks OID or point");
        }
        return list;
    }

    private static byte[] unsigned(BigInteger v) {
        return toUnsignedByteArray(v, Math.max(1, (v.bitLength() + 7) / 8));
    }

    private static byte[] encodePoint(ECPoint w, int size) {
        byte[] out = new byte[1 + 2 * size];
        out[0] = 0x04;
        System.arraycopy(toUnsignedByteArray(w.getAffineX(), size), 0, out, 1, size);
        System.arraycopy(toUnsignedByteArray(w.getAffineY(), size), 0, out, 1 + size, size);
        return out;
    }

    /** Decodes an uncompressed point 04 || X || Y. */
    public static ECPoint decodePoint(byte[] encoded) throws InvalidKeySpecException {
        if (encoded == null || encoded.length < 3 || encoded[0] != 0x04 || (encoded.length & 1) == 0) {
            throw new InvalidKeySpecException("Not an uncompressed EC point");
        }
        int size = (encoded.length - 1) / 2;
        byte[] x = new byte[size];
        byte[] y = new byte[size];
        System.arraycopy(encoded, 1, x, 0, size);
        System.arraycopy(encoded, 1 + size, y, 0, size);
        return new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    /** The JCA key: on the curve given by 81..85 (and 87) when present, else on P-256. */
    public ECPublicKey getPublicKey() throws GeneralSecurityException {
        ECParameterSpec params;
        if (findTag(new Tag(0x81), null) == null) {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec("secp256r1"));
            params = ap.getParameterSpec(ECParameterSpec.class);
        } else {
            EllipticCurve curve = new EllipticCurve(new ECFieldFp(number(0x81)), number(0x82), number(0x83));
            TLV h = findTag(new Tag(0x87), null);
            params = new ECParameterSpec(curve, decodePoint(value(0x84)), number(0x85),
                    h == null ? 1 : new BigInteger(1, h.getValue()).intValue());
        }
        ECPublicKeySpec spec = new ECPublicKeySpec(decodePoint(value(0x86)), params);
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(spec);
    }

    private byte[] value(int tag) throws InvalidKeySpecException {
        TLV t = findTag(new Tag(tag), null);
        if (t == null) {
            throw new InvalidKeySpecException("Public key lacks " + Integer.toHexString(tag));
        }
        return t.getValue();
    }

    private BigInteger number(int tag) throws InvalidKeySpecException {
        return new BigInteger(1, value(tag));
    }
}
