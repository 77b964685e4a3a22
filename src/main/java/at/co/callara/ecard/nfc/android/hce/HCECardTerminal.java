package at.co.callara.ecard.nfc.android.hce;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.zenlarel.tlv.HexString;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardNotPresentException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link CardTerminal} interface and for the Host Card Emulation (HCE) mode of
 * Android, meaning the ability to emulate a contactless smartcard directly on your mobile phone. This
 * terminal does only support slot 0 and processes a hardcoded ATR
 */
public class HCECardTerminal extends CardTerminal {

    private static final Logger logger = LoggerFactory.getLogger(HCECardTerminal.class);

    private Context context; // reference needed for unbinding from system service

    // Service connection
    private Messenger mService = null;
    private Messenger mClient = null;

    // Response Handling
    private byte[] responseAPDU;
    /**
     * The semaphore starts with no permits. Each received response releases one, and
     * internalSendAPDU waits for it.
     */
    private Semaphore responseSemaphore = new Semaphore(0);

    /**
     * This Service Connection connects the HCE service with the terminal and vice versa
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            // mClient only exists once the service is connected. It is the replyTo of every
            // command so replies reach msgHandler.
            mClient = new Messenger(msgHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mService makes isBound false, so later sends fail with
            // CardNotPresentException.
            mService = null;
        }
    };

    /**
     * Handle the responses from the emulator service {@link EcardHostEmulationService}
     */
    private MsgHandler msgHandler = new MsgHandler();

    /**
     * The cardID of the only available slot (slot=0)
     */
    private final CardID cardID;

    /**
     * Create a card terminal supporting HCE-Terminals
     *
     * @param terminalClass Classname of the card terminal
     * @param driverName Driver name of the card terminal
     * @param terminalName Terminal name
     */
    public HCECardTerminal(String terminalClass, String driverName, String terminalName) throws CardTerminalException {
        super(terminalClass, driverName, terminalName);

        logger.debug("Adding HCECardTerminal");

        // set terminal parameters
        this.cardID = new CardID(this, 0, getATR());

        // Add a slot, otherwise openCard won't do anything
        addSlots(1);
    }

    /**
     * Binds the eCard HCE service with the given context if it is not bound yet and
     * signals an inserted card on slot 0.
     *
     * @param context {@link Context}
     */
    public void startHCESession(Context context) throws CardTerminalException {
        // bind if needed
        if (!isBound()) {

            // The context is kept because unbindService must unbind through the same context.
            this.context = context;

            // bind (as Activity)
            Intent intent = new Intent(context, EcardHostEmulationService.class);
            // isBound() becomes true only when onServiceConnected runs, not when bindService
            // returns.
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // Insertion is signalled on every call, whether or not a bind was started.
        cardInserted(0); // notify the card is inserted
    }

    public boolean isBound() {
        return mService != null;
    }

    /**
     * Unbinding only if a bind was started, even if the service is not connected yet
     */
    public void unbindService() {
        if (context != null) {
            context.unbindService(mConnection);
            context = null;
            // Android does not call onServiceDisconnected on an explicit unbind, so the field is
            // cleared here.
            mService = null;
        }
    }

    /**
     * Get the defined cardID for the HCE
     *
     * @param slot {@link int}
     * @return the cardID
     * @throws CardTerminalException
     */
    @Override
    public CardID getCardID(int slot) throws CardTerminalException {
        // The slot is ignored, so every slot yields the same fixed CardID.
        return cardID;
    }

    /**
     * Nothing to do.
     *
     * @throws CardTerminalException
     */
    @Override
    public void open() throws CardTerminalException {
        return;
    }

    /**
     * Close service if terminal is disposed
     *
     * @throws CardTerminalException
     */
    @Override
    public void close() throws CardTerminalException {
        logger.debug("Close HCECardTerminal");
        unbindService();
    }

    /**
     * Nothing to do, only returns the cardID
     *
     * @param slot        the slot number the card is inserted
     * @param msDuration  if it is a timed-reset, how long to wait
     * @return {@link CardID} of the card
     * @throws CardTerminalException
     */
    @Override
    protected CardID internalReset(int slot, int msDuration)
            throws CardTerminalException {

        // No reset reaches the service. The fixed CardID is returned unchanged.
        logger.warn("internalReset(int slot, int ms) not implemented");

        return cardID;
    }

    /**
     * Will send the C-APDU to the {@link EcardHostEmulationService} and waits for the R-APDU. If no
     * serviceConnection is bound, the method will throw a card not present exception
     *
     * @param slot       {@link int} Slot of the card
     * @param capdu      {@link CommandAPDU} from OpenCard library
     * @param milliOut   {@link int} not used, the wait time is fixed to 15 seconds
     * @return {@link ResponseAPDU} from OpenCard library
     * @throws CardTerminalException Either interrupted while waiting for the response or Message could not
     *                               be sent
     */
    @Override
    protected ResponseAPDU internalSendAPDU(int slot, CommandAPDU capdu, int milliOut)
            throws CardTerminalException {

        // if HCE unbound, throw a card not present exception
        if (!isBound()) {
            throw new CardNotPresentException("HCE service is unbound", this, 0);
        }

        // clear response APDU, and drop a permit left by a reply that came after its command
        // had given up waiting
        responseAPDU = null;
        responseSemaphore.drainPermits();


        // create message and bundle
        Message msg = Message.obtain(null, MsgHandler.OUT_COMMAND_APDU, 0, 0);
        Bundle bundle = new Bundle();

        // put data in bundle
        bundle.putByteArray("data", capdu.getBytes());

        // set data
        msg.setData(bundle);
        msg.replyTo = mClient;

        // send message
        try {
            mService.send(msg);
        } catch (RemoteException e1) {
            throw new CardTerminalException("Send Command APDU failed (" + e1.getMessage());
        }

        // wait for response APDU
        try {
            // milliOut is ignored. A timeout is detected by responseAPDU still being null, not by
            // the return value of tryAcquire.
            responseSemaphore.tryAcquire(15, TimeUnit.SECONDS);
            if (responseAPDU == null) {
                throw new CardTerminalException("Failed to get the R-APDU from e-card HCE service");
            }

        } catch (InterruptedException e) {
            throw new CardTerminalException("Interrupted while waiting for the R-APDU: " + e.getMessage());
        }

        logger.debug("R: " + HexString.hexifyByteArray(responseAPDU));

        // return response APDU
        return new ResponseAPDU(responseAPDU);
    }

    /**
     * This method will generate the hardcoded ATR of the HCE.
     *
     * 3B = direct convention TS
     * 80 = T0
     * 80 = TD1
     * 01 = TD2
     * 01 = TCK = checksum byte
     *
     * @return HCE ATR
     */
    private byte[] getATR() {

        // The layout is 3B 80 80 01 TCK. The TCK is 80 XOR 80 XOR 01 = 01. The loop also XORs
        // atr[4], which is still 0 at that point and so changes nothing.
        byte[] atr = new byte[5];

        // atr data
        atr[0] = 0x3B; // 0x3B = direct convention TS
        atr[1] = (byte) 0x80; // T0
        atr[2] = (byte) 0x80; // TD1
        atr[3] = 0x01; // TD2

        // Checksum = XOR
        byte XOR = (byte) 0x80; // start with T0 tag (next XOR follows after T0!)
        // The loop starts at index 2 because T0 is already in the seed value, and TS is not part
        // of the checksum.
        for (int i = 2; i < atr.length; i++) {
            XOR ^= atr[i];
        }

        // set checksum
        atr[4] = XOR;

        return atr;
    }

    /**
     * Check if a valid card is present
     *
     * @param slot slot to check
     *
     * @return True if card is present
     *
     * @throws CardTerminalException
     */

    @Override
    public boolean isCardPresent(int slot) throws CardTerminalException {

        // always return that the card is available
        return true;
    }


    /**
     * Handle all messages which will be received from the emulator {@link EcardHostEmulationService}
     */
    final class MsgHandler extends Handler {
        public static final int OUT_COMMAND_APDU = 0;

        /**
         * Only IN_RESPONSE_APDU is handled here. OUT_COMMAND_APDU tags outgoing commands.
         */
        public static final int IN_RESPONSE_APDU = 1;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case IN_RESPONSE_APDU:
                    // get the R-APDU from the reply
                    Bundle bundle = msg.getData();
                    // The field is set before release(). A successful acquire after release() sees
                    // this write.
                    responseAPDU = bundle.getByteArray("data");

                    logger.debug("Message handler received response : " + HexString.hexifyByteArray(responseAPDU));

                    responseSemaphore.release();
                    return;

                default:
                    // Unknown message codes fall through to the default Handler.
                    super.handleMessage(msg);
            }
        }
    }
}
