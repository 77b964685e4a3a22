// Stand-in for zenlarel's CardVerifiableCertificate: a BSI TR-03110 card verifiable certificate (CVC)
// as a java.security certificate, signed with ECDSA over SHA-256.
package de.zenlarel.opencard.eac;

import de.zenlarel.opencard.eac.cvc.CVCertificate;
import de.zenlarel.opencard.eac.cvc.CertificateBody;
import de.zenlarel.opencard.eac.cvc.ECSignature;
import de.zenlarel.tlv.ParseBuffer;
import de.zenlarel.tlv.TLV;
import de.zenlarel.tlv.TLVEncodingException;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;

/**
 * Certificate of type "CVC". Its signature is SHA256withECDSA over the encoded body (7F4E),
 * stored as plain r || s.
 */
public class CardVerifiableCertificate extends Certificate {

    private static final String ALGORITHM = "SHA256withECDSA";

    private final CVCertificate cvc;
    private final ECPublicKey publicKey;

    /** Parses the encoding (7F21 ...); bytes after the certificate are ignored. */
    public CardVerifiableCertificate(byte[] encoded) throws CertificateException {
        super("CVC");
        try {
            cvc = new CVCertificate(TLV.factory(new ParseBuffer(encoded)));
            publicKey = cvc.getCertificateBody().getPublicKeyTLV().getPublicKey();
        } catch (TLVEncodingException | GeneralSecurityException e) {
            throw new CertificateException("Invalid card verifiable certificate", e);
        }
    }

    /** Issues a certificate: signs the body with the issuer's EC private key. */
    public static CardVerifiableCertificate sign(CertificateBody body, PrivateKey issuerKey)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(issuerKey);
        signature.update(body.getBytes());
        int size = (((ECKey) issuerKey).getParams().getOrder().bitLength() + 7) / 8;
        byte[] plain = ECSignature.unwrapSignature(signature.sign(), size);
        return new CardVerifiableCertificate(new CVCertificate(body, plain).getBytes());
    }

    public CVCertificate getCVCertificate() {
        return cvc;
    }

    public String getCertificateHolderReference() {
        return cvc.getCertificateBody().getCertificateHolderReference();
    }

    /** The holder's key, an {@link ECPublicKey}. */
    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cvc.getBytes();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(Signature.getInstance(ALGORITHM), key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(Signature.getInstance(ALGORITHM, sigProvider), key);
    }

    private void verify(Signature signature, PublicKey key) throws InvalidKeyException, SignatureException {
        signature.initVerify(key);
        signature.update(cvc.getCertificateBody().getBytes());
        if (!signature.verify(ECSignature.wrapSignature(cvc.getSignature()))) {
            throw new SignatureException("CVC signature does not verify");
        }
    }

    @Override
    public String toString() {
        CertificateBody body = cvc.getCertificateBody();
        return "CVC CAR=" + body.getCertificateAuthorityReference() + " CHR=" + body.getCertificateHolderReference();
    }
}
