/*
 * Drives the authentication screen. When it resumes with NFC on, it points the RAM session at the
 * authenticate operation and fetches the server's API version in the background. That request
 * clears and then stores the session cookie, and only after it succeeds is the fragment registered
 * to hear card terminal events. A card then starts the base class's PerformRAMTask, and its last
 * result code comes back through ramComplete, which picks the next state.
 */
package at.co.callara.app.android.ok;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.co.callara.app.android.ok.rest.RESTClient;
import at.co.callara.ecard.nfc.android.ocf.ECardHttpURLConnectionFactory;

import java.io.IOException;

import opencard.core.event.EventGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticateFragment extends BaseNfcFragment {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticateFragment.class);

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // In HCE mode the button the base class set up gets a label for starting authentication.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (ApplicationState.getInstance().isUseHCE()) {
            hceButton.setText("Beginne Authentifizierung");
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On false, super.onResume has already switched to ERROR, so no session is started.
        if (isNFCEnabled()) {
            // Must be set before a card arrives, because PerformRAMTask appends urlParam to the
            // RAM URL.
            urlParam = "?op=authenticate";
            new GetAPIVersionTask().execute((Object)null);
        }
    }

    /**
     * Called from PerformRAMTask's background thread with the last notification code. 0 goes to
     * CONFIRM_CARDTOKEN. -10 goes to CONFIRM_REGISTRATION here, not to the not-registered ERROR
     * that processRamReturnCode would choose. Any other code, such as -13, goes to
     * processRamReturnCode, which switches to ERROR with the connection message.
     */
    @Override
    void ramComplete(int result) {
        if (result == 0) {
            sscb.stateChange(ApplicationState.State.CONFIRM_CARDTOKEN);
            return;
        }
        switch (result) {
            case -10:
                sscb.stateChange(ApplicationState.State.CONFIRM_REGISTRATION, "Registrierung erforderlich");
                return;
        }
        processRamReturnCode(result);
    }

    private class GetAPIVersionTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                ApplicationState state = ApplicationState.getInstance();
                // Cleared first, so if the request fails no cookie from an earlier session is left
                // behind for the next RAM session.
                state.setSessionCookie(null);

                ECardHttpURLConnectionFactory connectionFactory = new ECardHttpURLConnectionFactory();
                connectionFactory.setSvMobileTransactionId("SV_MOBILE_TRANSACTION_ID");
                connectionFactory.setSvcNfcAppInstallationId("SVC_NFC_APP_INSTALLATION_ID");
                connectionFactory.setSvcTxId("SV_MOBILE_TRANSACTION_ID");
                connectionFactory.setSvMobileAppId("NFC_SERVICE");
                connectionFactory.setSvcNfcAppId("NFC-Demo-1.0");

                RESTClient restClient = new RESTClient(getServerURL() + "/v1/nfc", connectionFactory);
                publishProgress("API Version " + restClient.getVersionInfo().getVersion());
                // PerformRAMTask passes this cookie to RAMClient, so the RAM session continues the
                // same server session as this request.
                state.setSessionCookie(restClient.getCookie());
                logger.debug("Add AuthenticateFragment as CT Listener");
                // The listener is added only after the version request succeeds, so card events
                // are ignored while the server is unreachable; BaseNfcFragment.onPause removes it
                // again.
                EventGenerator.getGenerator().addCTListener(AuthenticateFragment.this);
            }
            catch (IOException e) {
                logger.error("Exception in GetAPIVersionTask", e);
                sscb.stateChange(ApplicationState.State.ERROR, getText(R.string.msg_error_server_connection));
            } catch (Exception e) {
                logger.error("Exception in GetAPIVersionTask", e);
                sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, e.getMessage());
            }
            return null;
        }

        /**
         * Progress values, including the API version text, are dropped.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
        }
    }
}
