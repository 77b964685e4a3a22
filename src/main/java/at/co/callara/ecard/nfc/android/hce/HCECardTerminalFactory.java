/*
 * Adds exactly one HCECardTerminal to OpenCard's terminal registry when asked for terminals,
 * ignoring the string arguments. Opening and closing the factory do nothing.
 */
package at.co.callara.ecard.nfc.android.hce;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

public class HCECardTerminalFactory implements CardTerminalFactory {

    @Override
    public void createCardTerminals(CardTerminalRegistry cardTerminalRegistry, String[] strings) throws CardTerminalException, TerminalInitException {

        // only add the HCE terminal (hardcoded)

        try {

            cardTerminalRegistry.add(new HCECardTerminal("HCECardTerminal", "HCE", ""));

        } catch (Exception e) {
            // Any failure while building or adding the terminal becomes a TerminalInitException
            // that carries only the message, so the original cause is dropped.
            throw new TerminalInitException("HCECardTerminal could not be added to card terminal registry! " + e.getMessage());
        }

    }

    @Override
    public void open() throws CardTerminalException {
        return;
    }

    @Override
    public void close() throws CardTerminalException {
        return;
    }
}
