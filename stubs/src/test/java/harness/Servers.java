// Stand-in host for the app's servers: one HTTP server on 127.0.0.1 (ephemeral port) that serves the REST/RAM
// server stand-in under /v1/nfc and the CPS server stand-in under /cps. NanoHTTPD keeps header names as written
// (the app's RESTClient looks for "Set-Cookie" exactly).
package harness;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class Servers extends NanoHTTPD {

    public final RamServer ram = new RamServer();
    public final CpsServer cps = new CpsServer();

    /** Sends every answer chunked, without Content-Length. */
    public volatile boolean chunked;

    private volatile String holdPath;
    private volatile CountDownLatch release = new CountDownLatch(0);
    private final AtomicInteger held = new AtomicInteger();

    public Servers() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** The base URL, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** From now on, requests whose path starts with path wait until release() (or the next Harness.start). */
    public void hold(String path) {
        held.set(0);
        release = new CountDownLatch(1);
        holdPath = path;
    }

    public void release() {
        holdPath = null;
        release.countDown();
    }

    /** How many requests have arrived since hold(). */
    public int held() {
        return held.get();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response = answer(session);
        response.setChunkedTransfer(chunked);
        return response;
    }

    private Response answer(IHTTPSession session) {
        try {
            byte[] body = readBody(session);
            String uri = session.getUri();
            String hold = holdPath;
            if (hold != null && uri.startsWith(hold)) {
                held.incrementAndGet();
                release.await();
            }
            if (uri.startsWith("/v1/nfc/")) {
                return ram.serve(session, uri.substring("/v1/nfc".length()), body);
            } else if (uri.startsWith("/cps/")) {
                return cps.serve(session, body);
            }
            return json(Response.Status.NOT_FOUND, "");
        } catch (IOException | InterruptedException e) {
            return json(Response.Status.BAD_REQUEST, "");
        }
    }

    /** Every answer is sent with Content-Length, unless chunked is set. */
    static Response json(Response.IStatus status, String text) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", text);
    }

    /** The request body, sent with Content-Length or chunked. */
    private static byte[] readBody(IHTTPSession session) throws IOException {
        InputStream in = session.getInputStream();
        String length = session.getHeaders().get("content-length");
        if (length != null) {
            return in.readNBytes(Integer.parseInt(length.trim()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(session.getHeaders().get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                out.write(in.readNBytes(size));
                readLine(in);
            }
            readLine(in);
        }
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
