/*
 * Turns one JSON object of personalization values into decoded fields: three plain strings, four
 * hex-parsed byte arrays, Base64-decoded file and certificate contents, and an optional list of
 * Base64 status entries. All decoding happens eagerly in the constructor, so a missing required
 * key or a malformed value stops construction with an exception rather than surfacing later.
 * Getters hand back the stored references. The certificate accessors parse the stored bytes again
 * on every call into X.509 or card-verifiable certificate objects.
 */
package at.co.callara.ecard.nfc.android.hce.personalization;

import de.zenlarel.opencard.eac.CardVerifiableCertificate;
import de.zenlarel.tlv.HexString;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant below is a JSON key read by the constructor, and its value's encoding decides
 * which decoder is applied to it.
 */
public class EcardHCEPersonalizationData {
    public final static String MF_EF_VERSION = "MF_EF_Version";
    public final static String EF_GDO = "EF_GDO";
    public final static String SVP_EF_VERSION = "SVP_EF_Version";
    public final static String SVS_EF_VERSION = "SVS_EF_Version";
    public final static String EF_C_X509_CH_AUT = "EF_C_X509_CH_AUT";
    public final static String CIN = "cin";
    public final static String CSN = "csn";
    public final static String SVNR = "svnr";
    public final static String EF_CVC_CA_CS = "EF_CVC_CA_CS";
    public final static String EF_C_X509_CH_CS = "EF_C_X509_CH_CS";
    public final static String EF_CVC_C_AUT = "EF_CVC_C_AUT";
    public final static String EF_GRUNDDATEN = "EF_Grunddaten";
    public final static String AT_BER_ROOT_CA = "ATBerRootCA";
    public final static String EF_STATUS = "EF_Status";
    private String svnr;
    private String csn;
    private String cin;
    private byte[] mfEfVersion;
    private byte[] efGDO;
    private byte[] svpEfVersion;
    private byte[] svsEfVersion;
    private byte[] cvcCAUT;
    private byte[] cvcCACS;
    private byte[] cvcATBerRootCA;
    private byte[] efGrunddaten;
    private byte[][] efStatus;
    private byte[] chAut;
    private byte[] chCS;

    /**
     * Every key except EF_Status is read with getString, which throws JSONException when the key
     * is absent. MF, SVP, SVS version and GDO values go through the hex parser. The CVC, root CA,
     * Grunddaten, status and X.509 values use the standard Base64 decoder, which throws
     * IllegalArgumentException on invalid input.
     */
    public EcardHCEPersonalizationData(JSONObject jo) throws JSONException {
        svnr = jo.getString(SVNR);
        csn = jo.getString(CSN);
        cin = jo.getString(CIN);
        mfEfVersion = HexString.parseHexString(jo.getString(MF_EF_VERSION));
        efGDO = HexString.parseHexString(jo.getString(EF_GDO));
        svpEfVersion = HexString.parseHexString(jo.getString(SVP_EF_VERSION));
        svsEfVersion = HexString.parseHexString(jo.getString(SVS_EF_VERSION));
        Base64.Decoder dec = Base64.getDecoder();
        cvcCAUT = dec.decode(jo.getString(EF_CVC_C_AUT));
        cvcCACS = dec.decode(jo.getString(EF_CVC_CA_CS));
        cvcATBerRootCA = dec.decode(jo.getString(AT_BER_ROOT_CA));
        efGrunddaten = dec.decode(jo.getString(EF_GRUNDDATEN));

        // optJSONArray yields null when the key is missing or not an array, which leaves efStatus
        // null. An empty array yields a zero-length outer array instead.
        JSONArray efStatusArray = jo.optJSONArray(EF_STATUS);
        if (efStatusArray != null) {
            efStatus = new byte[efStatusArray.length()][];
            for (int i = 0; i < efStatusArray.length(); i++) {
                efStatus[i] = dec.decode(efStatusArray.getString(i));
            }
        }
        chAut = dec.decode(jo.getString(EF_C_X509_CH_AUT));
        chCS = dec.decode(jo.getString(EF_C_X509_CH_CS));
    }

    public String getSvnr() {
        return svnr;
    }

    public String getCsn() {
        return csn;
    }

    public String getCin() {
        return cin;
    }

    public byte[] getMfEfVersion() {
        return mfEfVersion;
    }

    public byte[] getEfGDO() {
        return efGDO;
    }

    public byte[] getCvcCAUT() {
        return cvcCAUT;
    }

    public byte[] getCvcCACS() {
        return cvcCACS;
    }

    public byte[] getCvcATBerRootCA() {
        return cvcATBerRootCA;
    }

    public byte[] getSvpEfVersion() {
        return svpEfVersion;
    }

    public byte[] getEfGrunddaten() {
        return efGrunddaten;
    }

    /**
     * Also true for a present but empty EF_Status array, so callers still need to check the
     * length.
     */
    public boolean hasEfStatus() {
        return efStatus != null;
    }

    /**
     * Null when EF_Status was absent; check hasEfStatus first.
     */
    public byte[][] getEfStatus() {
        return efStatus;
    }

    public byte[] getSvsEfVersion() {
        return svsEfVersion;
    }

    public byte[] getChAut() {
        return chAut;
    }

    /**
     * Parses the bytes read from EF_C_X509_CH_AUT, the same bytes getChAut returns, and throws
     * CertificateException if they do not form a certificate.
     */
    public X509Certificate getSVSCertificate() throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(chAut));
    }
    /**
     * Parses the bytes read from EF_C_X509_CH_CS; this accessor is the only way those bytes leave
     * the object.
     */
    public X509Certificate getSVCACertificate() throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(chCS));
    }

    /**
     * The order is fixed: the EF_CVC_C_AUT certificate comes first, then the EF_CVC_CA_CS one.
     */
    public CardVerifiableCertificate[] getChipAuthenticationCertificates() throws CertificateException {
        return new CardVerifiableCertificate[]{
                new CardVerifiableCertificate(cvcCAUT),
                new CardVerifiableCertificate(cvcCACS)
        };
    }
}
