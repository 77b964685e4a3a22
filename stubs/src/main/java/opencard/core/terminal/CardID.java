// Stand-in for the OpenCard Framework's CardID: identifies an inserted card by its ATR.
package opencard.core.terminal;

/**
 * The answer to reset of a card in a terminal slot.
 */
public class CardID {

    private final byte[] atr;

    /** The terminal and slot say where the card sits; only the ATR is kept. */
    public CardID(CardTerminal terminal, int slot, byte[] atr) {
        this.atr = atr.clone();
    }

    public byte[] getATR() {
        return atr.clone();
    }
}
