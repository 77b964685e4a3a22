/*
 * Holds one entry of a JSON array response. Its fields come from the nested "dataToBeSigned"
 * object, while the hash sits beside that object in the outer one. listFromJSON turns a whole
 * response into an array of these, and the getters only return the parsed values.
 */
package at.co.callara.app.android.ok.rest;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Consultation {

  private String vsnr;

  private String vpnr;

  private String gda;

  private String title;

  private String msg;

  private Instant appointment;

  private String hash;

  public Consultation (JSONObject obj) throws JSONException {
    JSONObject data = obj.getJSONObject("dataToBeSigned");
    this.vsnr = data.getString("vsnr");
    this.vpnr = data.getString("vpnr");
    this.gda = data.getString("name");
    this.title = data.getString("title");
    this.msg = data.getString("msg");
    // Instant.parse needs an ISO-8601 instant ending in a zone designator such as Z; other text
    // throws DateTimeParseException, which is not a JSONException.
    this.appointment = Instant.parse(data.getString("datetime"));
    this.hash = obj.getString("hash");
  }

  public static Consultation[] listFromJSON (String resp) throws JSONException {
    JSONTokener parser = new JSONTokener(resp);
    JSONArray array = (JSONArray)parser.nextValue();
    int length = array.length();
    Consultation[] result = new Consultation[length];
    // An empty array gives a zero-length result, and one element that fails to parse aborts the
    // whole list.
    for (int i = 0; i < result.length; i++)
      result[i] = new Consultation(array.getJSONObject(i));
    return result;
  }

  public String getVSNR() {
    return this.vsnr;
  }

  public String getVPNR() {
    return this.vpnr;
  }

  public String getGDAName() {
    return this.gda;
  }

  public Instant getAppointment() {
    return this.appointment;
  }

  public String getTitle() {
    return this.title;
  }

  public String getMessage() {
    return this.msg;
  }

  public String getHash() {
    return this.hash;
  }
}
