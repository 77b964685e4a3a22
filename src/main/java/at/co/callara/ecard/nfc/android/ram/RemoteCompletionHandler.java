package at.co.callara.ecard.nfc.android.ram;

/**
 * Receives the outcome of a RAM exchange started by the NFCController: either the last
 * notification of the server or the exception that ended the exchange.
 */
public interface RemoteCompletionHandler {

    /**
     * Called after the exchange ended normally. id, message and ttc are those of the last
     * notification; 0, null and 0 if there was none.
     */
    void complete(int id, String message, int ttc);

    void handleException(Exception e);
}
