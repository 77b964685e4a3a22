// Stand-in for the OpenCard Framework's CardTerminalEvent: names the terminal and slot of an event.
package opencard.core.event;

import opencard.core.terminal.CardTerminal;

/**
 * A card was inserted into or removed from a slot of a terminal.
 */
public class CardTerminalEvent {

    private final CardTerminal terminal;
    private final int slot;

    public CardTerminalEvent(CardTerminal terminal, int slot) {
        this.terminal = terminal;
        this.slot = slot;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    public int getSlotID() {
        return slot;
    }
}
