/*
 * Lets the card terminal registry create exactly one NfcCardTerminal, built with the NfcAdapter
 * given at construction. open and close do nothing.
 */
package at.co.callara.ecard.nfc.android.ocf;

import android.nfc.NfcAdapter;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

public class NfcCardTerminalFactory implements CardTerminalFactory {
    private NfcAdapter nfcAdapter;

    public NfcCardTerminalFactory(NfcAdapter na) {
        nfcAdapter = na;
    }

    @Override
    public void open() throws CardTerminalException {
    }

    @Override
    public void close() throws CardTerminalException {
    }

    @Override
    public void createCardTerminals(CardTerminalRegistry registry, String[] iniInfo) throws CardTerminalException {
        try {
            registry.add(new NfcCardTerminal("NfcCardTerminal", "NFC Smartcard", "", nfcAdapter));
        } catch (Exception e) {
            throw new TerminalInitException("NfcCardTerminal could not be added to card terminal registry! " + e.getMessage());
        }
    }
}
