/*
 * Offers the two ways to use the app: reading a physical e-card over NFC or emulating one on the
 * phone. Each way has an image and a button that share one listener. The reader path starts OCF,
 * turns on NFC reader mode with RAMClient's card terminal as callback, clears the HCE flag and
 * moves to AUTHENTICATE. The emulator path turns reader mode off, sets the HCE flag and moves to
 * HOST_CARD_EMULATION. Later screens read that flag from ApplicationState to choose their texts.
 */
package at.co.callara.app.android.ok;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import at.co.callara.ecard.nfc.android.ram.RAMClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationModeFragment extends BaseFragment
{
    private final static Logger logger = LoggerFactory.getLogger(OperationModeFragment.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // create view first
        View result = inflater.inflate(R.layout.operation_mode_fragment, container, false);

        View.OnClickListener readerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();

                // Start OCF before anyone else requires it
                RAMClient.ensureOCFRunning(context);

                // Enable reader mode
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                Bundle bundle = new Bundle();
                // getDefaultAdapter returns null on devices without NFC; the next screen reports it.
                if (nfcAdapter != null) {
                    logger.debug("Enable NFC reader");
                    // The flags limit polling to NFC-A tags and skip the NDEF check, so the tag
                    // goes straight to the terminal callback. The empty bundle adds no reader
                    // options.
                    nfcAdapter.enableReaderMode(getActivity(), RAMClient.getNfcCardTerminal(), NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NFC_A, bundle);
                }

                ApplicationState.getInstance().setUseHCE(false);
                sscb.stateChange(ApplicationState.State.AUTHENTICATE);
            }
        };
        ImageView readerImage = result.findViewById(R.id.ecardReader);
        readerImage.setOnClickListener(readerClickListener);

        Button readerButton = result.findViewById(R.id.buttonReader);
        readerButton.setOnClickListener(readerClickListener);

        View.OnClickListener emulatorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disable reader mode
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
                if (nfcAdapter != null) {

                    logger.debug("Disable NFC reader");
                    // Reader mode is switched off so the phone stops polling as a reader while it
                    // acts as an emulated card.
                    nfcAdapter.disableReaderMode(getActivity());
                }

                ApplicationState.getInstance().setUseHCE(true);
                sscb.stateChange(ApplicationState.State.HOST_CARD_EMULATION);
            }
        };
        ImageView emulatorImage = result.findViewById(R.id.ecardEmulator);
        emulatorImage.setOnClickListener(emulatorClickListener);

        Button emulatorButton = result.findViewById(R.id.buttonEmulator);
        emulatorButton.setOnClickListener(emulatorClickListener);

        return result;
	}
	
}
