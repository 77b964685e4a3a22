// Stand-in for the OpenCard Framework's CTListener: receives card insertion and removal events.
package opencard.core.event;

import opencard.core.terminal.CardTerminalException;

/**
 * Listener registered with the {@link EventGenerator}; called on the thread of the terminal that
 * saw the card.
 */
public interface CTListener {

    void cardInserted(CardTerminalEvent ctEvent) throws CardTerminalException;

    void cardRemoved(CardTerminalEvent ctEvent) throws CardTerminalException;
}
