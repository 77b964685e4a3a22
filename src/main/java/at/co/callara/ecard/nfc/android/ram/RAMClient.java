package at.co.callara.ecard.nfc.android.ram;

import android.content.Context;
import android.nfc.NfcAdapter;

import at.co.callara.ecard.nfc.android.hce.HCECardTerminal;
import at.co.callara.ecard.nfc.android.hce.HCECardTerminalFactory;
import at.co.callara.ecard.nfc.android.ocf.ECardHttpURLConnectionFactory;
import at.co.callara.ecard.nfc.android.ocf.NfcCardTerminal;
import at.co.callara.ecard.nfc.android.ocf.NfcCardTerminalFactory;

import de.zenlarel.opencard.service.remoteclient.RemoteClient;
import de.zenlarel.opencard.service.remoteclient.RemoteNotificationListener;

import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs RAM exchanges between the RAM server and a card, and keeps OCF running with the app's two
 * card terminals (NFC reader mode and HCE).
 */
public class RAMClient {
    private final static Logger logger = LoggerFactory.getLogger(RAMClient.class);

    private static NfcCardTerminal nfcCardTerminal;
    private static HCECardTerminal hceCardTerminal;

    private final RemoteClient remoteClient;

    /**
     * A null cookie sends none; the factory adds the identification headers to every request.
     */
    public RAMClient(String url, String cookie, ECardHttpURLConnectionFactory factory) {
        remoteClient = new RemoteClient(url, cookie, factory);
    }

    /**
     * Runs one RAM exchange with the card and closes the card afterwards, also when it fails. It
     * blocks until the exchange ends, so it must not run on the main thread.
     */
    public void doRAM(SmartCard card, RemoteNotificationListener listener) throws CardServiceException, ClassNotFoundException {
        try {
            remoteClient.update(card, listener);
        } finally {
            try {
                card.close();
            } catch (CardTerminalException e) {
                logger.warn("Closing the card failed", e);
            }
        }
    }

    /**
     * Starts OCF unless it is running, registering one NfcCardTerminal and one HCECardTerminal.
     * After SmartCard.shutdown() the next call starts it again with new terminals. Call it on the
     * main thread: the HCE terminal receives its replies through a Handler on the calling thread's
     * looper.
     */
    public static synchronized void ensureOCFRunning(Context context) {
        if (SmartCard.isStarted()) {
            return;
        }
        logger.debug("Starting OCF");
        SmartCard.start();
        try {
            register(new NfcCardTerminalFactory(NfcAdapter.getDefaultAdapter(context)));
            register(new HCECardTerminalFactory());
        } catch (CardTerminalException e) {
            try {
                SmartCard.shutdown();
            } catch (CardTerminalException ex) {
                logger.warn("Stopping OCF failed", ex);
            }
            throw new IllegalStateException("OCF could not be started: " + e.getMessage(), e);
        }
        for (CardTerminal terminal : CardTerminalRegistry.getRegistry().getCardTerminals()) {
            if (terminal instanceof NfcCardTerminal) {
                nfcCardTerminal = (NfcCardTerminal) terminal;
            } else if (terminal instanceof HCECardTerminal) {
                hceCardTerminal = (HCECardTerminal) terminal;
            }
        }
    }

    private static void register(CardTerminalFactory factory) throws CardTerminalException {
        factory.open();
        factory.createCardTerminals(CardTerminalRegistry.getRegistry(), null);
    }

    /**
     * The reader-mode terminal registered by the last ensureOCFRunning call.
     */
    public static NfcCardTerminal getNfcCardTerminal() {
        return nfcCardTerminal;
    }

    /**
     * The HCE terminal registered by the last ensureOCFRunning call.
     */
    public static HCECardTerminal getHCECardTerminal() {
        return hceCardTerminal;
    }
}
