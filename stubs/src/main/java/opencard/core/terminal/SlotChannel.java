// Stand-in for the OpenCard Framework's SlotChannel: an open connection to the card in one slot.
package opencard.core.terminal;

/**
 * Exclusive channel to one slot of a terminal, opened by {@link CardTerminal#openSlotChannel}.
 */
public class SlotChannel {

    private final CardTerminal terminal;
    private final int slot;
    private volatile boolean open = true;

    SlotChannel(CardTerminal terminal, int slot) {
        this.terminal = terminal;
        this.slot = slot;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    public int getSlotNumber() {
        return slot;
    }

    /** Sends the command through the terminal's internalSendAPDU and returns the card's answer. */
    public ResponseAPDU sendAPDU(CommandAPDU command) throws CardTerminalException {
        if (!open) {
            throw new CardTerminalException("Slot channel is closed");
        }
        return terminal.internalSendAPDU(slot, command, 0);
    }

    /** Closes the channel through the terminal's internalCloseSlotChannel; closing twice does nothing. */
    public void close() throws CardTerminalException {
        if (open) {
            terminal.internalCloseSlotChannel(this);
        }
    }

    void markClosed() {
        open = false;
    }
}
