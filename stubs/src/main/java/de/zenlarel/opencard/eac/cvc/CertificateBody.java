// Stand-in for zenlarel's CVC certificate body: the signed part (7F4E) of a BSI TR-03110 certificate.
package de.zenlarel.opencard.eac.cvc;

import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.TLVEncodingException;
import de.zenlarel.tlv.Tag;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Certificate body: 5F29 profile identifier, 42 CAR, 7F49 public key, 5F20 CHR, 7F4C CHAT,
 * 5F25 effective date, 5F24 expiration date, optional 65 extensions. A parsed body keeps all its
 * objects in their order, so it encodes to the bytes that were signed.
 */
public class CertificateBody extends ConstructedTLV {

    static final Tag TAG = new Tag(0x7F4E);
    private static final Tag TAG_CAR = new Tag(0x42);
    private static final Tag TAG_CHR = new Tag(0x5F20);
    private static final Tag TAG_CHAT = new Tag(0x7F4C);
    private static final Tag[] REQUIRED = {new Tag(0x5F29), TAG_CAR, PublicKeyTLV.TAG, TAG_CHR, TAG_CHAT,
            new Tag(0x5F25), new Tag(0x5F24)};

    /**
     * Builds a body with profile identifier 00, for issuing a certificate.
     *
     * @param chat the 7F4C template (06 role OID, 53 access bits)
     */
    public CertificateBody(String car, ECPublicKeyTLV publicKey, String chr, ConstructedTLV chat,
                           LocalDate effective, LocalDate expiry) {
        super(TAG, List.of(new PrimitiveTLV(0x5F29, new byte[]{0}),
                new PrimitiveTLV(TAG_CAR, car.getBytes(StandardCharsets.US_ASCII)),
                publicKey,
                new PrimitiveTLV(TAG_CHR, chr.getBytes(StandardCharsets.US_ASCII)),
                chat,
                new PrimitiveTLV(0x5F25, date(effective)),
                new PrimitiveTLV(0x5F24, date(expiry))));
        if (!chat.getTag().equals(TAG_CHAT)) {
            throw new IllegalArgumentException("CHAT must have tag 7F4C");
        }
    }

    /** From a parsed 7F4E object. */
    CertificateBody(TLV parsed) throws TLVEncodingException {
        super(TAG, parse(parsed));
    }

    private static List<TLV> parse(TLV parsed) throws TLVEncodingException {
        List<TLV> list = new ArrayList<>(CVCertificate.children(parsed, TAG));
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getTag().equals(PublicKeyTLV.TAG)) {
                list.set(i, new ECPublicKeyTLV(list.get(i)));
            }
        }
        for (Tag t : REQUIRED) {
            if (list.stream().noneMatch(x -> x.getTag().equals(t))) {
                throw new TLVEncodingException("Certificate body lacks " + t);
            }
        }
        return list;
    }

    /** Dates are six digits YYMMDD, one digit per byte. */
    private static byte[] date(LocalDate d) {
        byte[] out = d.format(DateTimeFormatter.ofPattern("yyMMdd")).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < out.length; i++) {
            out[i] -= '0';
        }
        return out;
    }

    public String getCertificateAuthorityReference() {
        return new String(findTag(TAG_CAR, null).getValue(), StandardCharsets.US_ASCII);
    }

    public ECPublicKeyTLV getPublicKeyTLV() {
        return (ECPublicKeyTLV) findTag(PublicKeyTLV.TAG, null);
    }

    public String getCertificateHolderReference() {
        return new String(findTag(TAG_CHR, null).getValue(), StandardCharsets.US_ASCII);
    }

    /** The CHAT template 7F4C: get(0) is the role OID, get(1) the access bits (53). */
    public ConstructedTLV getCertificateHolderAuthorizationTemplate() {
        return (ConstructedTLV) findTag(TAG_CHAT, null);
    }
}
