/*
 * Runs the card registration step. onResume sets the register query with the stored CAN and, while
 * NFC is on, listens for card-terminal events; ramComplete then maps the card run's result code to
 * the next state. Only 0 goes on to card-token confirmation and -10 asks for registration. -11 is
 * a plain error, and every other code is a service-line error.
 */
package at.co.callara.app.android.ok;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import opencard.core.event.EventGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterCardFragment extends BaseNfcFragment
{
	private final static Logger logger = LoggerFactory.getLogger(RegisterCardFragment.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (ApplicationState.getInstance().isUseHCE()) {
			// e-card emulation

			nfcaction.setText("Digitale e-card ist bereit.");
			this.hceButton.setText("Registriere diese e-card");
		}
		else {
			nfcaction.setText("Zum Registrieren bitte e-card an das Telefon halten.");
		}

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reset first so that a query from an earlier resume is not kept when NFC is off.
		urlParam = "";
		if (isNFCEnabled()) {
			// start only if NFC is enabled

			urlParam = "?op=register&can=" + ApplicationState.getInstance().getCAN();
			EventGenerator.getGenerator().addCTListener(this);
		}
	}

	@Override
	void ramComplete(int rc) {

		switch (rc) {

		case -16:
			sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, "Ungültige Karte");
			break;
			
		case -15:
			sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, "Karte nicht unterstützt");
			break;
			
		case -13:
			sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, "Kartenverbindung fehlgeschlagen");
			break;
			
		case -11:
			sscb.stateChange(ApplicationState.State.ERROR, "CAN ungültig");
			break;
			
		case -10:
			sscb.stateChange(ApplicationState.State.CONFIRM_REGISTRATION, "Registrierung erforderlich");
			break;
			
		case 1:
			sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, "Buchung für VSNR gefunden");
			break;
		
		case 2:
			sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, "Buchung für VPNR gefunden");
			break;
		
		case 0:
			sscb.stateChange(ApplicationState.State.CONFIRM_CARDTOKEN, "OK");
			break;
		
		// Unknown codes show their number; for example, -7 gives "Interner Fehler (-7)".
		default:
			sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, "Interner Fehler (" + rc + ")");
		}
    }
}
