/*
 * Adapts Android NFC reader mode to an OpenCard card terminal with a single slot, number 0.
 * Android calls onTagDiscovered, which passes the tag to setTag. setTag reports any previous card
 * as removed, connects the tag's IsoDep technology, builds a synthetic ATR as the card ID, stores
 * the card and reports it inserted. APDUs from the framework reach internalSendAPDU, which
 * reconnects if needed and transceives on the stored IsoDep. The card field is the shared state:
 * null means no card, and closing the slot channel clears it.
 */
package at.co.callara.ecard.nfc.android.ocf;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Properties;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardNotPresentException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfcCardTerminal extends CardTerminal implements NfcAdapter.ReaderCallback {
    private final static Logger logger = LoggerFactory.getLogger(NfcCardTerminal.class);
    private NfcAdapter nfcAdapter;
    // Will contain the currently active card or null if none is present
    private IsoDep card = null;
    /**
     * Set only after a tag connects successfully. getCardID returns it only while a card is
     * present.
     */
    private CardID cardID = null;
    /**
     * Stays 0 until a tag connects; while it is 0, internalFeatures adds no size limits.
     */
    private int maxAPDU;

    public NfcCardTerminal(String name, String info, String desc, NfcAdapter na) throws CardTerminalException {
        super(name, info, desc);
        logger.debug("Adding NfcCardTerminal");
        nfcAdapter = na;
        addSlots(1);
    }

    /**
     * Returns null when no card is stored. The slot number is not examined beyond the presence
     * check, so every slot maps to the single card.
     */
    public CardID getCardID(int slotNumber) throws CardTerminalException {
        logger.debug("getCardID called");
        if (!isCardPresent(slotNumber)) {
            return null;
        }

        return cardID;
    }

    @Override
    public boolean isCardPresent(int slotNumber) throws CardTerminalException {
        boolean present = (card != null);
        logger.debug("isCardPresent called: " + Boolean.toString(present));
        return present;
    }

    @Override
    public void open() throws CardTerminalException {
        if (card == null) {
            logger.debug("There is no card yet");
        }
    }

    @Override
    public void close() throws CardTerminalException {
        logger.debug("close()");
    }

    @Override
    protected CardID internalReset(int slot, int msDuration) throws CardTerminalException {
        logger.debug("internalReset(int slot, int ms)");
        return cardID;
    }

    @Override
    protected ResponseAPDU internalSendAPDU(int slot, CommandAPDU commandAPDU, int milliOut) throws CardTerminalException {
        byte[] resp;

        if (card == null) {
            logger.debug("No card available");
            // No card available
            throw new CardNotPresentException("No card available", this, 0);
        }
        // The tag may have dropped its link since setTag, so the terminal tries one reconnect
        // before giving up.
        if (card.isConnected() == false) {
            try {
                card.connect();
            } catch (IOException ex) {
                logger.debug("Connect failed", ex);
                throw new CardTerminalException("Card connect failed with " + ex.getMessage());
            }
            // Still not connected?
            if (card.isConnected() == false){
                logger.debug("Terminal internalSendAPDU(int slot, CommandAPDU capdu, int ms) - not connected");
                throw new CardNotPresentException("Card not present or removed", this, 0);
            }
        }

        // Ok, we're connected to the card, so perform the low-level I/O
        try {
            // The whole command is sent in one exchange, and the reply, including its status word,
            // becomes the ResponseAPDU.
            resp = card.transceive(commandAPDU.getBytes());
        } catch (TagLostException x) {
            logger.debug("Tag lost while transmit ", x);
            throw new CardTerminalException("Tag lost while transmit " + x.getMessage());
        } catch (IOException x) {
            logger.debug("IOException in transmit ", x);
            throw new CardTerminalException("IOException in transmit  " + x.getMessage());
        }
        // Return new ResponseAPDU
        return new ResponseAPDU(resp);
    }

    @Override
    protected void internalCloseSlotChannel(SlotChannel sc) throws CardTerminalException {
        super.internalCloseSlotChannel(sc);
        // Closing the slot channel drops the card object
        card = null;
    }

    /**
     * Builds an ATR-shaped byte array because contactless cards deliver none. With two historical
     * bytes h0 and h1 the result is 3B 82 80 01 h0 h1 TCK. T0 is 0x80 plus the byte count, and TCK
     * is the XOR of every byte from T0 onward.
     */
    private byte[] determineATR(IsoDep tag) {
        // First determine the ATR
        byte[] atr;
        byte TCK = 0;
        byte[] hiLayerResponse;

        // ATR_LEN_BYTE = 4 bytes TS, T0, TD1, TD2 ahead of the historical bytes
        int ATR_LEN_BYTE = 4;

        hiLayerResponse = tag.getHistoricalBytes();

        // Fall back to the higher layer response if there are no historical bytes
        if (hiLayerResponse == null) {
            hiLayerResponse = tag.getHiLayerResponse();
        }
        // When neither source exists, the ATR shrinks to five bytes: 3B 80 80 01 and TCK = 0x80 ^
        // 0x80 ^ 0x01 = 0x01.
        if (null == hiLayerResponse) {
            hiLayerResponse = new byte[0];
        }

        atr = new byte[ATR_LEN_BYTE + hiLayerResponse.length + 1];
        atr[0] = 0x3B; // TS
        atr[1] = (byte) (0x80 + hiLayerResponse.length); // T0;
        atr[2] = (byte) 0x80; // TD1
        atr[3] = 0x01; // TD2 - T=1
        System.arraycopy(hiLayerResponse, 0, atr, ATR_LEN_BYTE, hiLayerResponse.length);
        TCK = atr[1];
        for (int i = 2; i < atr.length - 1; i++) {
            TCK = (byte) (TCK ^ atr[i]);
        }
        atr[ATR_LEN_BYTE + hiLayerResponse.length] = TCK;
        return atr;
    }

    public void setTag(Tag tag) {
        CardID cardID;
        IsoDep isoDep = IsoDep.get(tag);

        // The old card is cleared and reported removed first, so the framework never sees two
        // inserted cards. If the new tag then fails, the terminal stays empty.
        if (card != null) {
            card = null;
            cardRemoved(0);
        }

        // A tag without ISO-DEP is handled as one that fails to connect.
        if (isoDep == null) {
            return;
        }

        try {
            // On an IOException here nothing is stored and no insertion is reported, so the card
            // stays null.
            isoDep.connect();
            cardID = new CardID(this, 0, determineATR(isoDep));

            if (isoDep.isExtendedLengthApduSupported()) {
                logger.debug("Extended APDUs supported: good");
            } else {
                logger.debug("Extended APDUs NOT supported: Your milage may vary");
            }

            maxAPDU = isoDep.getMaxTransceiveLength();

            // 120 s timeout
            isoDep.setTimeout(120 * 1000);
            // The card is published only after connect, ATR and timeout setup all succeed, so the
            // other methods never see a half-set-up tag.
            card = isoDep;

            this.cardID = cardID;
            cardInserted(0);
        } catch (IOException ex) {
            logger.debug("setTag failed: " + ex.getMessage());
        }
    }

    /**
     * Reports one limit for both command and response size, taken from the last connected tag's
     * maximum transceive length.
     */
    protected Properties internalFeatures(Properties props) {
        if (maxAPDU > 0) {
            props.put("maxCAPDUSize", String.valueOf(maxAPDU));
            props.put("maxRAPDUSize", String.valueOf(maxAPDU));
        }

        return props;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        logger.debug("Tag discovered");
        String[] techList = tag.getTechList();
        for (String tech : techList) {
            if (tech.equals("android.nfc.tech.NfcA")) {
                logger.debug("Discovered ISO/IEC 14443-A tag");
            } else if (tech.equals("android.nfc.tech.NfcB")) {
                logger.debug("Discovered ISO/IEC 14443-B tag");
            }
        }
        setTag(tag);
    }
}
