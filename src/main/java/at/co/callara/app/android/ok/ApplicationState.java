/*
 * Holds the app's flow state and the data its screens share, in one lazily created instance
 * reached through getInstance. Fragments read and write it between steps: the current State,
 * messages to show, the server session cookie, consultation data, card token values, the CAN and
 * the HCE mode flag. A new instance starts in SELECT_MODE with no session cookie and an empty
 * consultation array. The HTTP connection factory is built and configured on its first request and
 * then reused for the rest of the instance's life.
 */
package at.co.callara.app.android.ok;

import at.co.callara.app.android.ok.rest.Consultation;
import at.co.callara.ecard.nfc.android.ocf.ECardHttpURLConnectionFactory;

public class ApplicationState {

    /**
     * Steps of the app flow; fragments pass these values to StateChangeCallBack.stateChange to
     * move to another screen.
     */
    public enum State {
        AUTHENTICATE,
        CONFIRM_REGISTRATION,
        REGISTRATION,
        CONFIRM_CARDTOKEN,
        CARDTOKEN,
        OK,
        ERROR,
        ERROR_SERVICELINE,
        SETTINGS,
        HOST_CARD_EMULATION,
        SELECT_MODE };

    /**
     * A fresh instance always begins at mode selection.
     */
    private State state = State.SELECT_MODE;
    private String message;
    private CharSequence styledMessage;
    /**
     * Stays null until AuthenticateFragment's version request stores the server cookie, and is
     * reset to null at the start of each such request.
     */
    private String sessionCookie = null;
    private Consultation consultation;
    private String cardtoken;
    /**
     * Starts as an empty array rather than null, so callers can iterate it before any
     * consultations are set; the setter can still store null.
     */
    private Consultation[] consultations = { };
    private String consultationAction;
    private String can;
    private ECardHttpURLConnectionFactory connectionFactory;

    private String cardtokenInput;
    private boolean useHCE;

    /**
     * Creates the single instance on first call; later calls return that same object, so every
     * fragment sees the same state.
     */
    public static ApplicationState getInstance() {
        if (instance == null)
            instance = new ApplicationState();
        return instance;
    }

    private static ApplicationState instance;

    public void setState(State s) {
        state = s;
    }

    public State getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CharSequence getStyledMessage() {
        return styledMessage;
    }

    public void setStyledMessage(CharSequence styledMessage) {
        this.styledMessage = styledMessage;
    }

    public void setSessionCookie(String cookie) {
        sessionCookie = cookie;
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public Consultation getConsultation() {
        return consultation;
    }

    public void setConsultation(Consultation consultation) {
        this.consultation = consultation;
    }

    public String getCardtokenInput() {
        return cardtokenInput;
    }

    public void setCardtokenInput(String cardtokenInput) {
        this.cardtokenInput = cardtokenInput;
    }

    public String getCardtoken() {
        return cardtoken;
    }

    public void setCardtoken(String cardtoken) {
        this.cardtoken = cardtoken;
    }

    public String getConsultationAction() {
        return consultationAction;
    }

    public void setConsultationAction(String consultationAction) {
        this.consultationAction = consultationAction;
    }

    public String getCAN() {
        return can;
    }

    public void setCAN(String can) {
        this.can = can;
    }

    public Consultation[] getConsultations() {
        return consultations;
    }

    public void setConsultations(Consultation[] consultations) {
        this.consultations = consultations;
    }

    /**
     * Built once on first call with fixed header values and then returned unchanged, so
     * PerformRAMTask reuses the same factory for every RAM session. AuthenticateFragment's version
     * request builds its own factory with the same values instead of using this one.
     */
    public ECardHttpURLConnectionFactory getConnectionFactory() {
        if (connectionFactory == null) {
            connectionFactory = new ECardHttpURLConnectionFactory();

            connectionFactory.setSvMobileTransactionId("SV_MOBILE_TRANSACTION_ID");
            connectionFactory.setSvcNfcAppInstallationId("SVC_NFC_APP_INSTALLATION_ID");
            connectionFactory.setSvcTxId("SV_MOBILE_TRANSACTION_ID");
            connectionFactory.setSvMobileAppId("NFC_SERVICE");
            connectionFactory.setSvcNfcAppId("NFC-Demo-1.0");
        }
        return connectionFactory;
    }

    /**
     * False by default; BaseNfcFragment uses it to decide whether the HCE button is shown and
     * enabled.
     */
    public boolean isUseHCE() {
        return useHCE;
    }

    public void setUseHCE(boolean useHCE) {
        this.useHCE = useHCE;
    }
}
