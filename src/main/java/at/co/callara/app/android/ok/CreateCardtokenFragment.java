/*
 * Drives the card-token step. While NFC is on, onResume builds the operation query from the
 * entered number and registers the fragment for card-terminal events, and ramComplete later
 * receives the card run's result code. Code 0 starts GetCardtokenTask, which asks the server for a
 * token on a background thread, stores it in ApplicationState and reports success or failure
 * through sscb. Code -10 leads to registration confirmation, and every other code goes to
 * processRamReturnCode.
 */
package at.co.callara.app.android.ok;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.co.callara.app.android.ok.rest.Cardtoken;
import at.co.callara.app.android.ok.rest.RESTClient;

import java.io.IOException;

import opencard.core.event.EventGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCardtokenFragment extends BaseNfcFragment
{
	private final static Logger logger = LoggerFactory.getLogger(CreateCardtokenFragment.class);

	private class GetCardtokenTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... ignore) {

			try {
				ApplicationState state = ApplicationState.getInstance();
				String serverUrl = CreateCardtokenFragment.this.getServerURL() + "/v1/nfc";
				RESTClient restClient = new RESTClient(serverUrl, state.getConnectionFactory(), state.getSessionCookie());

				Cardtoken reply = restClient.getCardtoken();
				state.setCardtoken(reply.getCardtoken());
				sscb.stateChange(ApplicationState.State.OK, "Cardtoken für " + ApplicationState.getInstance().getCardtokenInput() + " erzeugt.");
				return reply;


			} catch (IOException e) {
				// Network failures show the generic server-connection text, while any other
				// exception below shows its own message as a service-line error.
				logger.error("Exception in GetCardtokenTask", e);
				sscb.stateChange(ApplicationState.State.ERROR, getText(R.string.msg_error_server_connection));

			} catch (Exception e) {
				logger.error("Exception in GetCardtokenTask", e);
				sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, e.getMessage());
			}

			return null;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (ApplicationState.getInstance().isUseHCE()) {
			// e-card emulation

			nfcaction.setText("Digitale e-card ist bereit.");
			this.hceButton.setText("Erzeuge Cardtoken");
		}
		else {
			nfcaction.setText("Zum Erzeugen des Cardtokens bitte e-card an das Telefon halten.");
		}

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (isNFCEnabled()) {
			// start only if NFC is enabled

			urlParam = "?op=cardtoken&vpnr=" + ApplicationState.getInstance().getCardtokenInput();
			EventGenerator.getGenerator().addCTListener(this);
		}
	}

	@Override
	void ramComplete(int rc) {

		switch (rc) {

		case -10:
			// registration of the card required
			sscb.stateChange(ApplicationState.State.CONFIRM_REGISTRATION, "Registrierung erforderlich");
			break;

		case 0:
			// Only a zero code starts the server request. The cast passes one null argument rather
			// than an empty varargs array.
			new GetCardtokenTask().execute((Object) null);
			break;

		default:

			processRamReturnCode(rc);
		}
	}
}
