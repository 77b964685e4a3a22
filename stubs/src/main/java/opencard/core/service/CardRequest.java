// Stand-in for the OpenCard Framework's CardRequest: which card SmartCard.getSmartCard accepts.
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

/**
 * Describes the wanted card. Only the terminal is checked; the wait mode and card service class
 * are accepted as the callers pass them.
 */
public class CardRequest {

    /** Any card will do. */
    public static final int ANYCARD = 1;

    private final CardTerminal terminal;

    /** A null terminal accepts a card in any terminal. */
    public CardRequest(int wait, CardTerminal terminal, Class<?> cardServiceClass) {
        this.terminal = terminal;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }
}
