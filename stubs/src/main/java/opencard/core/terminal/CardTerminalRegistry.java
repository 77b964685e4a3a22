// Stand-in for the OpenCard Framework's CardTerminalRegistry: the set of registered terminals.
package opencard.core.terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide list of the registered card terminals.
 */
public final class CardTerminalRegistry {

    private static final CardTerminalRegistry registry = new CardTerminalRegistry();

    private final List<CardTerminal> terminals = new CopyOnWriteArrayList<>();

    private CardTerminalRegistry() {
    }

    public static CardTerminalRegistry getRegistry() {
        return registry;
    }

    /** Opens the terminal and registers it; a terminal that fails to open is not added. */
    public void add(CardTerminal terminal) throws CardTerminalException {
        terminal.open();
        terminals.add(terminal);
    }

    public boolean remove(CardTerminal terminal) {
        return terminals.remove(terminal);
    }

    /** A snapshot of the registered terminals, in the order they were added. */
    public List<CardTerminal> getCardTerminals() {
        return new ArrayList<>(terminals);
    }
}
