/*
 * Lists keys with a label, a numeric id, their file, an optional required chat bit mask and
 * whether secure messaging is needed; isAuthorized checks a caller's chat and channel against
 * these.
 */
package at.co.callara.ecard.nfc.android.hce.enumerations;

public enum KeyID {

    PRK_CA_ICC("PrK_CA_ICC", 0x08, FileID.MF, KeyID.TERMINAL_AUTHENTICATION, false),
    PUK_TA_ROOT("PuK_TA_ROOT", 0x03, FileID.MF, null, false),
    PUK_TA_BERCA("PuK_TA_BERCA", 0x04, FileID.MF, null, false),
    PRK_SVS("PrK_SVS", 0x02, FileID.SVS, KeyID.PERMISSION_SVS, true);


    private static final int TERMINAL_AUTHENTICATION = 0;
    private static final int PERMISSION_SVS = 2;


    public final String label;
    public final int id;
    public final FileID df;
    public final Integer chat;
    public final boolean secureMessagingRequired;


    KeyID(final String label, final int id, final FileID df, final Integer chat, boolean secureMessagingRequired) {
        this.label = label;
        this.id = id;
        this.df = df;
        this.chat = chat;
        this.secureMessagingRequired = secureMessagingRequired;
    }

    /**
     * For PRK_SVS this gives "PrK_SVS/" followed by CHR.
     */
    public String getKeyStoreAlias(final String CHR) {
        return label + "/" + CHR;
    }

    /**
     * A null requirement always authorizes. Otherwise every required bit must be set in the given
     * chat: PRK_SVS needs 2, so 3 passes (3 & 2 = 2) and 1 fails. A required mask of 0 lets any
     * non-null chat pass. Keys with secureMessagingRequired also need secureMessaging true.
     */
    public boolean isAuthorized(Integer chat, boolean secureMessaging) {
        if (this.chat == null) {
            return true; //NO TA Required
        }
        if (chat == null) {
            return false; // No chat available
        }

        if ((chat & this.chat) != this.chat) {
            return false; // Chat does not match
        }

        return !secureMessagingRequired || secureMessaging;
    }

}
