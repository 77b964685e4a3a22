/*
 * Holds up to five optional identifier values and turns them into HTTP request headers. Whenever
 * the remote client asks for a connection, it opens one for the URL and attaches each value that
 * is not null under its fixed header name. Values are read at create time, so they must be set
 * before the connection is requested. A later change affects only connections created afterwards.
 */
package at.co.callara.ecard.nfc.android.ocf;

import de.zenlarel.opencard.service.remoteclient.HttpURLConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ECardHttpURLConnectionFactory implements HttpURLConnectionFactory {
    /**
     * Header names sent by create; each is paired with exactly one field below.
     */
    public final static String HEADER_X_SV_MOBILE_TRANSACTIONID = "X-sv-mobile-transactionid";
    public final static String HEADER_X_SVC_NFC_APP_INSTALLATION_ID = "X-SVC-NFC-APP-INSTALLATION-ID";
    public final static String HEADER_X_SVC_TXID = "X-SVC-TXID";
    public final static String HEADER_X_SV_MOBILE_APPID = "X-sv-mobile-appid";
    public final static String HEADER_X_SVC_NFC_APP_ID = "X-SVC-NFC-APP-ID";
    private String svMobileTransactionId;
    private String svcNfcAppInstallationId;
    private String svcTxId;
    private String svMobileAppId;
    private String svcNfcAppId;

    public String getSvMobileTransactionId() {
        return svMobileTransactionId;
    }

    public void setSvMobileTransactionId(String svMobileTransactionId) {
        this.svMobileTransactionId = svMobileTransactionId;
    }

    public String getSvcNfcAppInstallationId() {
        return svcNfcAppInstallationId;
    }

    public void setSvcNfcAppInstallationId(String svcNfcAppInstallationId) {
        this.svcNfcAppInstallationId = svcNfcAppInstallationId;
    }

    public String getSvcTxId() {
        return svcTxId;
    }

    public void setSvcTxId(String svcTxId) {
        this.svcTxId = svcTxId;
    }

    public String getSvMobileAppId() {
        return svMobileAppId;
    }

    public void setSvMobileAppId(String svMobileAppId) {
        this.svMobileAppId = svMobileAppId;
    }

    public String getSvcNfcAppId() {
        return svcNfcAppId;
    }

    public void setSvcNfcAppId(String svcNfcAppId) {
        this.svcNfcAppId = svcNfcAppId;
    }

    /**
     * openConnection does not contact the server yet, so request properties can still be added
     * here. A null field means its header is left out entirely, while an empty string is still
     * sent as an empty header value. The cast requires an http or https URL; other schemes fail
     * with ClassCastException.
     */
    @Override
    public HttpURLConnection create(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (getSvMobileTransactionId() != null) {
            connection.setRequestProperty(HEADER_X_SV_MOBILE_TRANSACTIONID, getSvMobileTransactionId());
        }
        if (getSvcNfcAppInstallationId() != null) {
            connection.setRequestProperty(HEADER_X_SVC_NFC_APP_INSTALLATION_ID, getSvcNfcAppInstallationId());
        }
        if (getSvcTxId() != null) {
            connection.setRequestProperty(HEADER_X_SVC_TXID, getSvcTxId());
        }
        if (getSvMobileAppId() != null) {
            connection.setRequestProperty(HEADER_X_SV_MOBILE_APPID, getSvMobileAppId());
        }
        if (getSvcNfcAppId() != null) {
            connection.setRequestProperty(HEADER_X_SVC_NFC_APP_ID, getSvcNfcAppId());
        }
        return connection;
    }
}
