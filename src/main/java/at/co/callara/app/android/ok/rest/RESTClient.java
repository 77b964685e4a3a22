/*
 * Runs GET requests against a base URL and parses each response into VersionInfo, Cardtoken or an
 * array of Consultation. Each public call goes through doGet, which opens a connection, connects,
 * merges any Set-Cookie header into the stored cookie and reads the body. An empty body becomes
 * null, and the callers raise IOException for it. The cookie persists on the instance and is sent
 * with each later request. The connection field is replaced per request and read by the helpers,
 * so calls on one instance must not overlap.
 */
package at.co.callara.app.android.ok.rest;

import at.co.callara.ecard.nfc.android.hce.model.DataModel;
import at.co.callara.ecard.nfc.android.ocf.ECardHttpURLConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RESTClient {

  private HttpURLConnection connection;

  private String baseUrl;

  private ECardHttpURLConnectionFactory connectionFactory;

  private String cookie;

  /**
   * Each shorter constructor leaves either the factory or the cookie null.
   */
  public RESTClient (String baseUrl, ECardHttpURLConnectionFactory connectionFactory) {
    this(baseUrl, connectionFactory, null);
  }

  public RESTClient (String baseUrl, String cookie) {
    this(baseUrl, null, cookie);
  }

  public RESTClient (String baseUrl, ECardHttpURLConnectionFactory connectionFactory, String cookie) {
    this.baseUrl = baseUrl;
    this.connectionFactory = connectionFactory;
    this.cookie = cookie;
  }

  public String getCookie () {
    return this.cookie;
  }

  private void openConnection (String path) throws IOException {
    URL url = new URL(this.baseUrl + path);
    if (this.connectionFactory != null)
      this.connection = connectionFactory.create(url);
    else
      this.connection = (HttpURLConnection)url.openConnection();
    if (this.cookie != null)
      this.connection.addRequestProperty("Cookie", this.cookie);
  }

  private void processCookie () {
    Map<String,List<String>> headerFields = connection.getHeaderFields();
    // Keeps only the name=value part of each Set-Cookie value and joins them with ";": "a=1;
    // Path=/" and "b=2; HttpOnly" give "a=1;", then "a=1;b=2;", and the substring drops the last
    // separator. Without the header the previous cookie stays.
    if (headerFields.containsKey("Set-Cookie")) {
      this.cookie = "";
      for (String ck : headerFields.get("Set-Cookie")) {
        this.cookie += ck.split(";")[0];
        this.cookie += ";";
      }
      this.cookie = this.cookie.substring(0, this.cookie.length() - 1);
    }
  }

  private String doGet (String path) throws IOException {
    openConnection(path);
    connection.connect();
    // The cookie is taken before the body is read, so it is stored even if reading then fails.
    processCookie();
    byte[] resp = readFully();
    if (resp == null)
      return null;
    return new String(resp, "UTF8");
  }

  /**
   * Returns null when Content-Length is zero; callers turn null into IOException. Without
   * Content-Length (-1), as with a chunked or decompressed body, the body is read to its end.
   */
  private byte[] readFully () throws IOException {
    byte[] content = null;
    int contentLength = connection.getContentLength();
    if (contentLength < 0) {
      try (InputStream is = connection.getInputStream()) {
        content = DataModel.readAllBytes(is);
      }
    } else if (contentLength > 0) {
      int totalBytesRead = 0;
      int bytesRead = -1;
      content = new byte[contentLength];
      InputStream is = connection.getInputStream();
      try {
        // read may return fewer bytes than requested, so the loop advances the offset and counts
        // contentLength down as the bytes remaining: with 10 bytes, a first read of 6 leaves
        // offset 6 and 4 to go. If the stream ends early, the unread tail of the array stays zero.
        while (contentLength > 0) {
          bytesRead = is.read(content, totalBytesRead, contentLength);
          if (bytesRead == -1)
            break;
          totalBytesRead += bytesRead;
          contentLength -= bytesRead;
        }
      } finally {
        is.close();
      }
    }
    return content;
  }

  public VersionInfo getVersionInfo() throws IOException, JSONException {
    String resp = doGet("/version");
    if (resp == null)
      throw new IOException("No response received");
    return new VersionInfo(resp);
  }

  public Cardtoken getCardtoken() throws IOException, JSONException {
    String resp = doGet("/cardtoken");
    if (resp == null)
      throw new IOException("No response received");
    return new Cardtoken(resp);
  }

  public Consultation[] getConsultations(String args) throws IOException, JSONException {
    // args is appended unchanged after "?", so "a=b" gives "/consultations?a=b" and must already
    // be a valid query string; null sends no query.
    String resp = doGet(args != null ? ("/consultations?" + args) : "/consultations");
    if (resp == null)
      throw new IOException("No response received");
    return Consultation.listFromJSON(resp);
  }
}
