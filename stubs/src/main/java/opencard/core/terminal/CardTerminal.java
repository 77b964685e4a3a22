// Stand-in for the OpenCard Framework's CardTerminal: slots, slot channels and card events.
package opencard.core.terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;

/**
 * Base of a card reader with numbered slots. Subclasses do the card I/O and report insertions
 * and removals; each slot has at most one open {@link SlotChannel}.
 */
public abstract class CardTerminal {

    private final String name;
    private final List<SlotChannel> channels = new ArrayList<>();

    protected CardTerminal(String name, String type, String address) {
        this.name = name;
    }

    /** Adds n empty slots after the existing ones. */
    protected void addSlots(int n) {
        synchronized (channels) {
            for (int i = 0; i < n; i++) {
                channels.add(null);
            }
        }
    }

    /** Tells the current CT listeners, on this thread, that a card was inserted into slot. */
    protected void cardInserted(int slot) {
        EventGenerator.getGenerator().notifyCardInserted(new CardTerminalEvent(this, slot));
    }

    /** Tells the current CT listeners, on this thread, that the card left slot. */
    protected void cardRemoved(int slot) {
        EventGenerator.getGenerator().notifyCardRemoved(new CardTerminalEvent(this, slot));
    }

    public abstract CardID getCardID(int slot) throws CardTerminalException;

    public abstract boolean isCardPresent(int slot) throws CardTerminalException;

    public abstract void open() throws CardTerminalException;

    public abstract void close() throws CardTerminalException;

    protected abstract CardID internalReset(int slot, int ms) throws CardTerminalException;

    protected abstract ResponseAPDU internalSendAPDU(int slot, CommandAPDU command, int ms) throws CardTerminalException;

    /**
     * Opens the channel to the card in slot. Fails if the slot does not exist, holds no card or
     * already has an open channel.
     */
    public SlotChannel openSlotChannel(int slot) throws CardTerminalException {
        synchronized (channels) {
            if (slot < 0 || slot >= channels.size()) {
                throw new CardTerminalException("No slot " + slot + " in " + name);
            }
            if (!isCardPresent(slot)) {
                throw new CardNotPresentException("No card present", this, slot);
            }
            if (channels.get(slot) != null) {
                throw new CardTerminalException("Slot " + slot + " of " + name + " is in use");
            }
            SlotChannel channel = new SlotChannel(this, slot);
            channels.set(slot, channel);
            return channel;
        }
    }

    /** Frees the slot and marks the channel closed; subclasses that override must call this. */
    protected void internalCloseSlotChannel(SlotChannel channel) throws CardTerminalException {
        synchronized (channels) {
            if (channels.get(channel.getSlotNumber()) == channel) {
                channels.set(channel.getSlotNumber(), null);
            }
        }
        channel.markClosed();
    }

    /** The terminal's features, as internalFeatures fills them in. */
    public Properties features() {
        return internalFeatures(new Properties());
    }

    /** Adds the terminal's features to props; the base adds none. */
    protected Properties internalFeatures(Properties props) {
        return props;
    }
}
