// Stand-in for zenlarel's RAM client: "RAM over HTTP" as described in the project notes.
package de.zenlarel.opencard.service.remoteclient;

import de.zenlarel.tlv.HexString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one RAM exchange: POSTs the card's ATR to the RAM URL, passes each answer's commands to the
 * card and POSTs the responses back, until an answer holds no commands.
 */
public class RemoteClient {

    private final String url;
    private final HttpURLConnectionFactory factory;
    private String cookie;

    /** A null cookie sends no Cookie header; a null factory uses URL.openConnection. */
    public RemoteClient(String url, String cookie, HttpURLConnectionFactory factory) {
        this.url = url;
        this.cookie = cookie;
        this.factory = factory;
    }

    /** The cookie given, or the one the server set last. */
    public String getCookie() {
        return cookie;
    }

    /**
     * Runs the exchange with the card. Notifications go to the listener before the answer's
     * commands are sent. Card failures become CardServiceException with the failure's message.
     */
    public void update(SmartCard card, RemoteNotificationListener listener) throws CardServiceException {
        try {
            JSONObject request = new JSONObject().put("atr", HexString.hexifyByteArray(card.getCardID().getATR()));
            while (true) {
                JSONObject answer = post(request);
                JSONArray notifications = answer.optJSONArray("notifications");
                for (int i = 0; notifications != null && i < notifications.length(); i++) {
                    JSONObject n = notifications.getJSONObject(i);
                    String message = n.isNull("message") ? null : n.getString("message");
                    if (listener != null) {
                        listener.remoteNotify(n.getInt("code"), message, n.optInt("ttc", 0));
                    }
                }
                JSONArray commands = answer.optJSONArray("commands");
                if (commands == null || commands.length() == 0) {
                    return;
                }
                JSONArray responses = new JSONArray();
                for (int i = 0; i < commands.length(); i++) {
                    CommandAPDU command = new CommandAPDU(HexString.parseHexString(commands.getString(i)));
                    responses.put(HexString.hexifyByteArray(card.sendAPDU(command).getBytes()));
                }
                request = new JSONObject().put("responses", responses);
            }
        } catch (CardTerminalException e) {
            throw new CardServiceException(e.getMessage(), e);
        } catch (JSONException | IllegalArgumentException e) {
            throw new CardServiceException("Invalid RAM server answer: " + e.getMessage(), e);
        }
    }

    private JSONObject post(JSONObject request) throws CardServiceException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            connection = factory != null ? factory.create(target) : (HttpURLConnection) target.openConnection();
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            keepCookie(connection.getHeaderFields());
            if (status != HttpURLConnection.HTTP_OK) {
                throw new RemoteUpdateServiceNotAvailableException("RAM server answered HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new RemoteUpdateServiceNotAvailableException("RAM server not available: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Replaces the cookie by the name=value parts of the Set-Cookie headers, joined by ';'. */
    private void keepCookie(Map<String, List<String>> headers) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    sb.append(sb.length() > 0 ? ";" : "").append(value.split(";")[0].trim());
                }
            }
        }
        if (sb.length() > 0) {
            cookie = sb.toString();
        }
    }
}
