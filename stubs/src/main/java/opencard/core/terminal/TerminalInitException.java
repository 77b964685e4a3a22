// Stand-in for the OpenCard Framework's TerminalInitException: a terminal could not be set up.
package opencard.core.terminal;

/**
 * Thrown by a factory when it cannot create or register its terminals.
 */
public class TerminalInitException extends CardTerminalException {

    public TerminalInitException(String message) {
        super(message);
    }
}
