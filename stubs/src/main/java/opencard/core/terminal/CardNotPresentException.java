// Stand-in for the OpenCard Framework's CardNotPresentException: no card in the addressed slot.
package opencard.core.terminal;

/**
 * Thrown when a slot that should hold a card is empty; terminal and slot name that slot.
 */
public class CardNotPresentException extends CardTerminalException {

    public CardNotPresentException(String message, CardTerminal terminal, int slot) {
        super(message);
    }
}
