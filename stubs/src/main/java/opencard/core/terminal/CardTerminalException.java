// Stand-in for the OpenCard Framework's CardTerminalException: a terminal or card I/O failure.
package opencard.core.terminal;

import opencard.core.OpenCardException;

/**
 * Thrown when a card terminal or the card in it fails.
 */
public class CardTerminalException extends OpenCardException {

    public CardTerminalException(String message) {
        super(message);
    }
}
