/*
 * Connects an Android activity to the OpenCard event system so that a contactless card tapped on
 * the phone runs a remote session against a given URL. The constructor needs an NFC adapter and
 * puts it into reader mode, with the callback taken from RAMClient. Before activateNFCReader
 * registers a card listener, the caller collects a cookie string and several identifiers, which
 * are held in the connection factory. On each card insertion the listener builds a RAMClient from
 * the current URL, cookie and factory and runs it. It forwards progress notifications and then
 * reports the last one, or an exception, to the completion handler.
 */
package at.co.callara.ecard.nfc.android;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;

import at.co.callara.ecard.nfc.android.ocf.ECardHttpURLConnectionFactory;
import at.co.callara.ecard.nfc.android.ram.RAMClient;
import at.co.callara.ecard.nfc.android.ram.RemoteCompletionHandler;

import de.zenlarel.opencard.service.remoteclient.RemoteNotificationListener;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;

public class NFCController {

    /**
     * Holds "name=value" pairs joined by ";", and stays null until the first addCookie. It is read
     * when a card is inserted, not when the reader is activated.
     */
    private String cookie = null;

    private ECardHttpURLConnectionFactory connectionFactory;

    public NFCController(Activity activity, Context context) {
        connectionFactory = new ECardHttpURLConnectionFactory();
        this.setupNFC(activity, context);
    }

    public static boolean hasNFCCapability(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return (adapter != null);
    }

    public static boolean isNFCEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return (adapter != null && adapter.isEnabled());
    }

    private void setupNFC(Activity activity, Context context) {
        Log.d("NFCController","setupNFC()");

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            // Because this is thrown from the constructor, no controller can exist on a device
            // without NFC. Callers can check hasNFCCapability first.
            throw new UnsupportedOperationException("NFC is not available");
        }

        // Runs before the reader-mode call, which takes its callback from
        // RAMClient.getNfcCardTerminal().
        RAMClient.ensureOCFRunning(context);

        // Reader mode is limited to NFC-A tags, and the NDEF check is skipped, so the tag reaches
        // the terminal callback without being probed for NDEF content.
        adapter.enableReaderMode(activity, RAMClient.getNfcCardTerminal(),
                NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, new Bundle());
    }

    /**
     * Replacing the factory also drops every identifier set through the setters below, so they
     * must be set again after a reset.
     */
    public void resetSession() {
        Log.d("NFCController","resetSession()");

        // reset the cookie
        cookie = null;

        // also create an empty connectionFactory
        connectionFactory = new ECardHttpURLConnectionFactory();
    }

    public void addCookie(String name, String value, String domain, String path) {
        Log.d("NFCController","setCookie()");
        // TODO: deal with domain and path of cookie

        if (cookie == null) {
            // Example: addCookie("a","1",..) followed by addCookie("b","2",..) gives "a=1;b=2".
            // Domain and path are ignored.
            cookie = "";
        } else {
            cookie = cookie + ";";
        }

        cookie = cookie + name + "=" + value;
    }

    public void setSvMobileTransactionId(String svMobileTransactionId) {
        // This and the following setters write to whichever factory is current, so they have to be
        // called after any resetSession.
        connectionFactory.setSvMobileTransactionId(svMobileTransactionId);
    }

    public void setSvcNfcAppInstallationId(String svcNfcAppInstallationId) {
        connectionFactory.setSvcNfcAppInstallationId(svcNfcAppInstallationId);
    }

    public void setSvcTxId(String svcTxId) {
        connectionFactory.setSvcTxId(svcTxId);
    }

    public void setSvMobileAppId(String svMobileAppId) {
        connectionFactory.setSvMobileAppId(svMobileAppId);
    }

    public void setSvcNfcAppId(String svcNfcAppId) {
        connectionFactory.setSvcNfcAppId(svcNfcAppId);
    }

    public void activateNFCReader(final String url, final RemoteCompletionHandler completionHandler, final RemoteNotificationListener notificationListener) {
        Log.d("NFCController","activateNFCReader for url " + url);

        // Clears earlier listeners so only the newest URL's listener reacts to a card. A second
        // activation replaces the first.
        EventGenerator.getGenerator().removeAllCTListener();

        EventGenerator.getGenerator().addCTListener(new CTListener() {
            @Override
            public void cardInserted(CardTerminalEvent ctEvent) throws CardTerminalException {
                Log.d("NFCController","cardInserted()");
                Log.d("NFCController","use cookie " + cookie);

                // The cookie and factory are read from the fields at tap time, so changes made
                // after activation still apply.
                RAMClient rc = new RAMClient(url, cookie, connectionFactory);

                SmartCard card = SmartCard.getSmartCard(ctEvent, new CardRequest(CardRequest.ANYCARD, null, null));
                try {
                    // One-element arrays let the anonymous listener hand values back. They stay 0
                    // or null if doRAM sends no notification.
                    final int[] lastId = new int[1];
                    final String[] lastMessage = new String[1];
                    final int[] lastTTC = new int[1];

                    rc.doRAM(card, new RemoteNotificationListener() {
                        @Override
                        public void remoteNotify(int id, String msg, int ttc) {
                            Log.d("NFCController","Notification : " + msg + " (" + id + ") TTC=" + ttc);

                            lastId[0] = id;
                            lastMessage[0] = msg;
                            lastTTC[0] = ttc;

                            if (notificationListener != null) {
                                notificationListener.remoteNotify(id, msg, ttc);
                            }
                        }
                    });

                    // The handler receives the values of the last notification seen during doRAM.
                    completionHandler.complete(lastId[0],lastMessage[0],lastTTC[0]);

                } catch (CardServiceException e) {
                    // Service failures go to the handler instead of propagating. A
                    // CardTerminalException from getSmartCard is not caught here and leaves
                    // cardInserted.
                    completionHandler.handleException(e);

                } catch (ClassNotFoundException e) {
                    completionHandler.handleException(e);
                }
            }

            @Override
            public void cardRemoved(CardTerminalEvent ctEvent) throws CardTerminalException {
                Log.d("NFCController","cardRemoved()");
            }
        });
    }

    public void deactivateNFCReader() {
        Log.d("NFCController","deactivateNFCReader");
        // Stops card events from reaching this controller, but the adapter's reader mode stays
        // enabled.
        EventGenerator.getGenerator().removeAllCTListener();
    }
}
