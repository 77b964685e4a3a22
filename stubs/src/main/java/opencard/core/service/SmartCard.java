// Stand-in for the OpenCard Framework's SmartCard: OCF start/stop and the card an event announced.
package opencard.core.service;

import opencard.core.event.CardTerminalEvent;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardNotPresentException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/**
 * A card reached through the open slot channel of its terminal; also OCF's start and shutdown.
 */
public class SmartCard {

    private static boolean started;

    private final SlotChannel channel;
    private final CardID cardID;

    private SmartCard(SlotChannel channel, CardID cardID) {
        this.channel = channel;
        this.cardID = cardID;
    }

    public static synchronized void start() {
        started = true;
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    /**
     * Stops OCF: every registered terminal is removed and closed. The first close failure is
     * thrown after all terminals are handled.
     */
    public static synchronized void shutdown() throws CardTerminalException {
        started = false;
        CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
        CardTerminalException failure = null;
        for (CardTerminal terminal : registry.getCardTerminals()) {
            registry.remove(terminal);
            try {
                terminal.close();
            } catch (CardTerminalException e) {
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Opens the slot channel to the card the event announced. Returns null if the request names
     * another terminal.
     */
    public static SmartCard getSmartCard(CardTerminalEvent event, CardRequest request) throws CardTerminalException {
        if (!isStarted()) {
            throw new CardTerminalException("OCF is not started");
        }
        CardTerminal terminal = event.getCardTerminal();
        if (request != null && request.getCardTerminal() != null && request.getCardTerminal() != terminal) {
            return null;
        }
        SlotChannel channel = terminal.openSlotChannel(event.getSlotID());
        CardID cardID = terminal.getCardID(event.getSlotID());
        if (cardID == null) {
            channel.close();
            throw new CardNotPresentException("Card removed", terminal, event.getSlotID());
        }
        return new SmartCard(channel, cardID);
    }

    public CardID getCardID() {
        return cardID;
    }

    public ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException {
        return channel.sendAPDU(command);
    }

    /** Closes the slot channel, which calls the terminal's internalCloseSlotChannel. */
    public void close() throws CardTerminalException {
        channel.close();
    }
}
