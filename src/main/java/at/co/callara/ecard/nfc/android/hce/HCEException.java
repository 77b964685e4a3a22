/*
 * A checked exception that carries a StatusWord alongside the message, so a catcher can answer
 * with that status. The two-argument constructor leaves the cause null.
 */
package at.co.callara.ecard.nfc.android.hce;

import at.co.callara.ecard.nfc.android.hce.enumerations.StatusWord;

public class HCEException extends Exception {

    private final StatusWord sw;

    public HCEException(final String msg, final StatusWord sw) {
        this(msg, null, sw);
    }

    public HCEException(final String msg, final Throwable t, final StatusWord sw) {
        super(msg, t);
        this.sw = sw;
    }

    public StatusWord getStatusWord() {
        return sw;
    }
}
