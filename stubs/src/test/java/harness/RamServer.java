// Stand-in for the REST/RAM server ("/v1/nfc", hosted by Servers): version and session cookie, RAM exchanges that
// read the card number from EF.GDO, cardtokens and consultations, all kept in memory.
package harness;

import at.co.callara.ecard.nfc.android.hce.enumerations.FileID;

import de.zenlarel.tlv.HexString;
import de.zenlarel.tlv.PrimitiveTLV;
import de.zenlarel.tlv.Tag;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler for "/v1/nfc". Sessions are keyed by the SESSION cookie value, else by the
 * whole Cookie header; a RAM request without any cookie gets a new SESSION cookie in its answer.
 */
public class RamServer {

    public static final String VERSION = "1.0";

    private static final String[] COMMANDS = {
        "00A4040C" + String.format("%02X", FileID.SVP.aid.length() / 2) + FileID.SVP.aid,
        "00A4000C",
        "00A4020C02" + FileID.MF_EF_GDO.id,
        "00B0000000"
    };

    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the server knows of one session. */
    private static class Session {
        String card;
        String token;
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> registered = new HashSet<>();
    private final Map<String, List<JSONObject>> consultations = new HashMap<>();
    private Map<String, String> lastHeaders = new HashMap<>();
    private String lastRamCookie;
    private String lastToken;

    /** Adds a consultation record for the card with that number (hex, any case). */
    public synchronized void addConsultation(String cardNumber, String vsnr, String vpnr, String name,
            String title, String msg, String datetimeIso, String hash) {
        try {
            JSONObject data = new JSONObject().put("vsnr", vsnr).put("vpnr", vpnr).put("name", name)
                    .put("title", title).put("msg", msg).put("datetime", datetimeIso);
            consultations.computeIfAbsent(cardNumber.toUpperCase(), k -> new ArrayList<>())
                    .add(new JSONObject().put("dataToBeSigned", data).put("hash", hash));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The headers of the last request received, names in lower case. */
    public synchronized Map<String, String> getLastHeaders() {
        return new HashMap<>(lastHeaders);
    }

    /** The Cookie header of the last RAM request, or null when it had none. */
    public synchronized String getLastRamCookie() {
        return lastRamCookie;
    }

    /** The cardtoken issued last, or null. */
    public synchronized String getLastToken() {
        return lastToken;
    }

    /** Answers one request; path is the part after "/v1/nfc". */
    public synchronized Response serve(IHTTPSession ex, String path, byte[] body) {
        try {
            lastHeaders = new HashMap<>(ex.getHeaders());
            String method = ex.getMethod().name();
            String cookie = ex.getHeaders().get("cookie");
            Session session = cookie == null ? null : sessions.get(sessionKey(cookie));
            if (method.equals("GET") && path.equals("/version")) {
                String id = newId();
                sessions.put(id, new Session());
                return withCookie(Servers.json(Status.OK, new JSONObject().put("version", VERSION).toString()), id);
            } else if (method.equals("GET") && path.equals("/cardtoken")) {
                if (session == null || session.token == null) {
                    return Servers.json(Status.NOT_FOUND, "");
                }
                return Servers.json(Status.OK, new JSONObject().put("token", session.token).toString());
            } else if (method.equals("GET") && path.equals("/consultations")) {
                Map<String, String> filter = params(ex);
                JSONArray result = new JSONArray();
                for (JSONObject c : session == null || session.card == null ? List.<JSONObject>of()
                        : consultations.getOrDefault(session.card, List.of())) {
                    JSONObject data = c.getJSONObject("dataToBeSigned");
                    boolean match = true;
                    for (Map.Entry<String, String> f : filter.entrySet()) {
                        match &= f.getValue().equals(data.optString(f.getKey(), null));
                    }
                    if (match) {
                        result.put(c);
                    }
                }
                return Servers.json(Status.OK, result.toString());
            } else if (method.equals("POST") && path.equals("/rt")) {
                lastRamCookie = cookie;
                String id = cookie == null ? newId() : null;
                session = sessions.computeIfAbsent(id != null ? id : sessionKey(cookie), k -> new Session());
                Response r = ram(session, params(ex),
                        new JSONObject(new String(body, StandardCharsets.UTF_8)));
                return id == null ? r : withCookie(r, id);
            }
            return Servers.json(Status.NOT_FOUND, "");
        } catch (JSONException e) {
            return Servers.json(Status.BAD_REQUEST, "");
        }
    }

    private static Response withCookie(Response r, String id) {
        r.addHeader("Set-Cookie", "SESSION=" + id + "; Path=/");
        return r;
    }

    /** One RAM step: the ATR gets the four commands, their responses get the decision. */
    private Response ram(Session session, Map<String, String> query, JSONObject request) throws JSONException {
        String op = query.getOrDefault("op", "");
        if (!op.equals("authenticate") && !op.equals("register") && !op.equals("cardtoken")) {
            return Servers.json(Status.NOT_FOUND, "");
        } else if (request.has("atr")) {
            return Servers.json(Status.OK, new JSONObject().put("commands", new JSONArray(COMMANDS)).toString());
        } else {
            String card = cardNumber(request.getJSONArray("responses"));
            int code;
            if (card == null) {
                code = -16;
            } else {
                session.card = card;
                if (op.equals("register")) {
                    code = query.getOrDefault("can", "").matches("[0-9]{4}") ? 0 : -11;
                    if (code == 0) {
                        registered.add(card);
                    }
                } else if (!registered.contains(card)) {
                    code = -10;
                } else if (op.equals("authenticate")) {
                    code = 0;
                } else if (query.getOrDefault("vpnr", "").isEmpty()) {
                    code = -12;
                } else {
                    session.token = lastToken = newId();
                    code = 0;
                }
            }
            JSONObject n = new JSONObject().put("code", code).put("message", "op " + op + ": " + code).put("ttc", 0);
            return Servers.json(Status.OK, new JSONObject().put("notifications", new JSONArray().put(n)).toString());
        }
    }

    /** The card number (hex of the 5A value read from EF.GDO), or null for an unreadable card. */
    private static String cardNumber(JSONArray responses) {
        try {
            byte[] data = null;
            if (responses.length() != COMMANDS.length) {
                return null;
            }
            for (int i = 0; i < responses.length(); i++) {
                data = HexString.parseHexString(responses.getString(i));
                if (data.length < 2 || data[data.length - 2] != (byte) 0x90 || data[data.length - 1] != 0) {
                    return null;
                }
            }
            byte[] gdo = new byte[data.length - 2];
            System.arraycopy(data, 0, gdo, 0, gdo.length);
            PrimitiveTLV tlv = new PrimitiveTLV(gdo);
            return tlv.getTag().equals(new Tag(0x5A)) && tlv.getValue().length > 0
                    ? HexString.hexifyByteArray(tlv.getValue()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The SESSION value when the cookie has one, else the whole cookie text. */
    private static String sessionKey(String cookie) {
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("SESSION=")) {
                return p.substring(8);
            }
        }
        return cookie;
    }

    /**
     * The decoded query parameters of this request, first value each. (NanoHTTPD keeps the query string of the
     * previous request on a kept-alive connection when this one has none; its parameter map is fresh.)
     */
    private static Map<String, String> params(IHTTPSession ex) {
        Map<String, String> map = new HashMap<>();
        ex.getParameters().forEach((key, values) -> map.put(key, values.isEmpty() ? "" : values.get(0)));
        return map;
    }

    private static String newId() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexString.hexifyByteArray(b);
    }
}
