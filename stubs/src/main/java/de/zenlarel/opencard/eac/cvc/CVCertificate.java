// Stand-in for zenlarel's CV certificate object: the 7F21 template of a BSI TR-03110 certificate.
package de.zenlarel.opencard.eac.cvc;

import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.ParseBuffer;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.TLVEncodingException;
import de.zenlarel.tlv.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Card verifiable certificate: 7F21 { 7F4E body, 5F37 signature (plain r || s) }.
 */
public class CVCertificate extends ConstructedTLV {

    private static final Tag TAG = new Tag(0x7F21);
    private static final Tag TAG_SIGNATURE = new Tag(0x5F37);

    public CVCertificate(CertificateBody body, byte[] signature) {
        super(TAG, List.of(body, new PrimitiveTLV(TAG_SIGNATURE, signature)));
    }

    /** From a parsed 7F21 object. */
    public CVCertificate(TLV parsed) throws TLVEncodingException {
        super(TAG, parse(parsed));
    }

    private static List<TLV> parse(TLV parsed) throws TLVEncodingException {
        List<TLV> list = children(parsed, TAG);
        if (list.size() < 2 || !list.get(0).getTag().equals(CertificateBody.TAG)
                || list.stream().noneMatch(t -> t.getTag().equals(TAG_SIGNATURE))) {
            throw new TLVEncodingException("Certificate must hold a body followed by a signature");
        }
        list.set(0, new CertificateBody(list.get(0)));
        return list;
    }

    /** The objects inside a parsed constructed object, after checking its tag. */
    static List<TLV> children(TLV parsed, Tag expected) throws TLVEncodingException {
        if (!parsed.getTag().equals(expected)) {
            throw new TLVEncodingException("Expected tag " + expected + " but found " + parsed.getTag());
        }
        List<TLV> list = new ArrayList<>();
        ParseBuffer pb = new ParseBuffer(parsed.getValue());
        while (pb.hasRemaining()) {
            list.add(TLV.factory(pb));
        }
        return list;
    }

    public CertificateBody getCertificateBody() {
        return (CertificateBody) get(0);
    }

    /** The plain signature r || s over the encoded body. */
    public byte[] getSignature() {
        return findTag(TAG_SIGNATURE, null).getValue();
    }
}
