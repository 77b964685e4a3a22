package at.co.callara.ecard.nfc.android.hce.enumerations;

import at.co.callara.ecard.nfc.android.hce.HCEException;

import de.zenlarel.tlv.HexString;

/**
 * The files of the card. DFs carry an AID and a description, EFs their DF and short file
 * identifier. A non-null chat is a bit mask that the terminal's CHAT must contain to read the EF.
 */
public enum FileID {

    MF("3F00", null, null, null),
    SVP("DF01", "F0000000E0434101", "SV-Personendaten", MF),
    SVS("DF02", "F0000000E0434102", "SV-Signatur", MF),

    MF_EF_DIR("2F00", MF, 0x1E, true, null, false),
    MF_EF_GDO("2F02", MF, 0x02, false, null, false),
    MF_EF_VERSION("2F01", MF, 0x01, true, null, false),
    MF_EF_CVC_C_AUT("2F03", MF, 0x03, false, null, false),
    MF_EF_CVC_CA_CS("2F04", MF, 0x04, false, null, false),
    SVP_EF_EHIC("EF01", SVP, 0x01, false, null, false),
    SVP_EF_GRUNDDATEN("EF02", SVP, 0x02, false, 0, true),
    SVP_EF_STATUS("EF03", SVP, 0x03, true, 0, true),
    SVP_EF_VERSION("EF04", SVP, 0x04, true, null, false),
    SVS_EF_VERSION("EF04", SVS, 0x04, true, null, false),
    SVS_EF_C_X509_CH_AUT("C000", SVS, 0x10, false, null, false),
    SVS_EF_C_X509_CH_CS("C001", SVS, 0x11, false, null, false);


    public final String id;
    public final String aid;
    public final String description;
    public final FileID df;
    public final int sfi;
    public final Integer chat;
    public final boolean secureMessagingRequired;
    private final boolean linear;


    /**
     * A DF, or the MF when parent is null.
     */
    FileID(final String id, final String aid, final String description, final FileID parent) {
        this.id = id;
        this.aid = aid;
        this.description = description;
        this.df = parent;
        this.sfi = 0;
        this.linear = false;
        this.chat = null;
        this.secureMessagingRequired = false;
    }

    FileID(final String id, final FileID df, final int sfi, final boolean linear, final Integer chat, final boolean secureMessagingRequired) {
        this.id = id;
        this.aid = null;
        this.description = null;
        this.df = df;
        this.sfi = sfi;
        this.linear = linear;
        this.chat = chat;
        this.secureMessagingRequired = secureMessagingRequired;
    }

    public boolean isEF() {
        return aid == null && this != MF;
    }

    /**
     * Linear EFs hold records and are read with READ RECORD.
     */
    public boolean isLinear() {
        return linear;
    }

    /**
     * The DF's path from the MF, e.g. "3F00/DF01".
     */
    public String getPath() {
        return df == null ? id : df.getPath() + "/" + id;
    }

    /**
     * Same rule as KeyID: a null chat is open to everyone, otherwise every bit must be set and
     * secure messaging must be on where the file requires it.
     */
    public boolean isAuthorized(Integer chat, boolean secureMessaging) {
        if (this.chat == null) {
            return true;
        }
        return chat != null && (chat & this.chat) == this.chat && (!secureMessagingRequired || secureMessaging);
    }

    /**
     * @return the EF of the given DF with that short file identifier, or null
     */
    public static FileID getBySFI(int sfi, FileID df) {
        for (FileID f : values()) {
            if (f.isEF() && f.df == df && f.sfi == sfi) {
                return f;
            }
        }
        return null;
    }

    /**
     * Finds the MF, a DF, or an EF of the current DF (of the MF when none is selected).
     */
    public static FileID getByFID(byte[] fid, FileID currentDF) throws HCEException {
        String hex = HexString.hexifyByteArray(fid);
        FileID df = (currentDF == null) ? MF : currentDF;
        for (FileID f : values()) {
            if (f.id.equalsIgnoreCase(hex) && (!f.isEF() || f.df == df)) {
                return f;
            }
        }
        throw new HCEException("File " + hex + " not found", StatusWord.FILE_NOT_FOUND);
    }

    public static FileID getByAID(byte[] aid) throws HCEException {
        String hex = HexString.hexifyByteArray(aid);
        for (FileID f : values()) {
            if (f.aid != null && f.aid.equalsIgnoreCase(hex)) {
                return f;
            }
        }
        throw new HCEException("Application " + hex + " not found", StatusWord.FILE_NOT_FOUND);
    }
}
