// Stand-in for the OpenCard Framework's CardTerminalFactory: creates terminals into the registry.
package opencard.core.terminal;

/**
 * Creates card terminals and adds them to a registry.
 */
public interface CardTerminalFactory {

    /** Creates the factory's terminals and adds them to the registry; iniInfo may be null. */
    void createCardTerminals(CardTerminalRegistry registry, String[] iniInfo) throws CardTerminalException;

    void open() throws CardTerminalException;

    void close() throws CardTerminalException;
}
