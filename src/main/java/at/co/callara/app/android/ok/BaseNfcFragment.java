/*
 * Shared NFC screen for steps that talk to the card. It inflates the NFC layout and shows the HCE
 * button only in HCE mode. On resume it resets the progress bar and checks that NFC is on; on
 * pause it stops listening to card terminal events. Each inserted card starts a PerformRAMTask,
 * which runs a RAM session against the server URL plus "/v1/nfc/rt" plus urlParam, using the
 * stored session cookie and the shared connection factory. Server notifications record the latest
 * code and animate the progress bar. When the session ends, that code goes to the subclass's
 * ramComplete, and subclasses can hand unhandled codes to processRamReturnCode.
 */
package at.co.callara.app.android.ok;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.co.callara.ecard.nfc.android.ram.RAMClient;

import de.zenlarel.opencard.service.remoteclient.RemoteNotificationListener;
import de.zenlarel.opencard.service.remoteclient.RemoteUpdateServiceNotAvailableException;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNfcFragment extends BaseFragment implements CTListener {

    private static final Logger logger = LoggerFactory.getLogger(BaseNfcFragment.class);

    ProgressBar progressBar;
    TextView nfcaction;
    Button hceButton;
    /**
     * Empty by default; subclasses set a query string here before a card arrives so PerformRAMTask
     * can add it to the RAM URL.
     */
    String urlParam = "";

    /**
     * Receives the last code from remoteNotify, or -1 if no notification came. It is not called
     * when doRAM throws.
     */
    abstract void ramComplete(int result);

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.nfc_interaction_fragment, container, false);

        nfcaction = v.findViewById(R.id.nfcaction);
        progressBar = v.findViewById(R.id.progressBar);

        TextView about = v.findViewById(R.id.about);

        // The about text is HTML, and LinkMovementMethod makes its links tappable.
        about.setText(Html.fromHtml(getString(R.string.link_about), Html.FROM_HTML_MODE_LEGACY));
        about.setMovementMethod(LinkMovementMethod.getInstance());

        hceButton = v.findViewById(R.id.hcebutton);

        // In HCE mode the screen shows a welcome text and a sample card image. Otherwise the
        // button is disabled and hidden, though its click listener is still attached below.
        if (ApplicationState.getInstance().isUseHCE()) {
            nfcaction.setText(Html.fromHtml("<b>Willkommen</b>\nbeim e-card check-in!", Html.FROM_HTML_MODE_LEGACY));
            ImageView imageView = v.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.ecard_musterfrau);
        }
        else {
            hceButton.setEnabled(false);
            hceButton.setVisibility(View.INVISIBLE);
        }

        hceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OCF services must be running before the HCE terminal is fetched and its
                // session started; a CardTerminalException is rethrown unchecked.
                try {
                    Context context = getContext();
                    RAMClient.ensureOCFRunning(context);
                    RAMClient.getHCECardTerminal().startHCESession(context);
                } catch (CardTerminalException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        logger.debug("BaseNfcFragment paused");
        super.onPause();
        logger.debug("Remove " + getClass().getName() + " from CT Listener (onPause)");
        // Card events stop while the fragment is not in the foreground. AuthenticateFragment adds
        // the listener back only after a successful version request.
        EventGenerator.getGenerator().removeCTListener(BaseNfcFragment.this);
    }

    @Override
    public void onResume() {
        logger.debug("BaseNfcFragment resumed");
        super.onResume();
        // Clears any progress left from an earlier session before the NFC check.
        progressBar.setProgress(0);
        verifyThatNFCIsEnabled();
    }

    @Override
    public void cardInserted(CardTerminalEvent cte) throws CardTerminalException {
        logger.debug("Card detected");
        // Each insertion event starts its own task, handing it the event.
        new PerformRAMTask().execute(cte);
    }

    @Override
    public void cardRemoved(CardTerminalEvent cte) throws CardTerminalException {
        logger.debug("Card removed");
    }

    protected class PerformRAMTask extends AsyncTask<Object, Object, Object> implements RemoteNotificationListener {
        /**
         * Holds -1 until the first notification arrives.
         */
        int result = -1;

        @Override
        protected Object doInBackground(Object... params) {
            logger.debug("PerformRAMTask started");
            try {
                CardTerminalEvent cte = (CardTerminalEvent)params[0];
                ApplicationState state = ApplicationState.getInstance();

                RAMClient ramClient = new RAMClient(
                        getServerURL() + "/v1/nfc/rt" + urlParam,
                        state.getSessionCookie(),
                        state.getConnectionFactory());

                publishProgress("Verbinde mit OK Dienst");
                // doRAM runs on this background thread with the task as its listener, so by the
                // time it returns, result holds the last notified code.
                ramClient.doRAM(SmartCard.getSmartCard(cte, new CardRequest(1, null, null)), this);
                ramComplete(result);
                logger.debug("PerformRAMTask completed without result code " + result);
            } catch (RemoteUpdateServiceNotAvailableException e) {
                logger.error("Exception in PerformRAMTask", e);
                sscb.stateChange(ApplicationState.State.ERROR, getText(R.string.msg_error_server_connection));
            } catch (Exception e) {
                logger.error("Exception in PerformRAMTask", e);
                sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, e.getMessage());
            }
            return null;
        }

        @Override
        public void remoteNotify(int code, String message, int ttc) {
            logger.debug("Notification : "+message+" ("+code+") TTC="+ttc);
            // Each notification overwrites result, so only the final code reaches ramComplete.
            result = code;
            publishProgress(message);
            setProgressBarTimer(ttc);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
        }

        /**
         * Runs the bar from 0 to ttc seconds, counted in milliseconds, in steps of 50 every 50 ms.
         * For example, ttc 3 gives a max of 3000 and about 60 steps of roughly 3 seconds; ttc 0
         * gives a max of 0, so the loop is skipped. Each notification starts a new thread that
         * resets the bar to 0.
         */
        private void setProgressBarTimer(final int ttc) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(0);
                    int ttc_ms = ttc * 1000;
                    progressBar.setMax(ttc_ms);
                    while (progressBar.getProgress() < progressBar.getMax()) {
                        try {
                            int newProgress = progressBar.getProgress() + 50;
                            progressBar.setProgress(newProgress, true);
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            logger.warn("Error in progress bar timer: ", e);
                        }
                    }
                }
            }).start();
        }
    }

    protected boolean isNFCEnabled() {
        NfcManager nfcManager = (NfcManager) getContext().getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        // False both when the device has no NFC adapter and when NFC is switched off.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    protected boolean verifyThatNFCIsEnabled() {
        if (isNFCEnabled())
            return true;

        // Besides returning false, switches the flow to ERROR with the NFC-disabled message.
        sscb.stateChange(ApplicationState.State.ERROR, getText(R.string.msg_error_nfc_disabled));
        return false;
    }

    /**
     * Maps codes to error screens. -13 and 4 give the connection message, -10 gives not
     * registered, and -16, -15 and 2 give invalid card, all under ERROR. Any other code, such as
     * 7, goes to ERROR_SERVICELINE with the internal-error text, which has the code formatted in
     * as "7".
     */
    protected void processRamReturnCode(int result) {
        switch (result) {
            case -13:
                sscb.stateChange(ApplicationState.State.ERROR, getText(R.string.msg_error_connection));
                break;
            case -10:
                sscb.stateChange(ApplicationState.State.ERROR, getText(R.string.msg_error_not_registered));
                break;
            case -16:
            case -15:
            case 2:
                sscb.stateChange(ApplicationState.State.ERROR, getText(R.string.msg_error_invalid_card));
                break;
            case 4:
                sscb.stateChange(ApplicationState.State.ERROR, getText(R.string.msg_error_connection));
                break;
            default:
                Spanned msg = Html.fromHtml(getString(R.string.msg_error_internal, result + ""), Html.FROM_HTML_MODE_LEGACY);
                sscb.stateChange(ApplicationState.State.ERROR_SERVICELINE, msg);
        }
    }

}
