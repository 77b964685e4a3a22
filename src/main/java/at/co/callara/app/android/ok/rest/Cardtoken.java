/*
 * Parses a JSON object and keeps its "token" string; a non-object top level throws
 * ClassCastException, and a missing key throws JSONException.
 */
package at.co.callara.app.android.ok.rest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Cardtoken {

  private String token;

  public Cardtoken (String resp) throws JSONException {
    JSONTokener parser = new JSONTokener(resp);
    JSONObject obj = (JSONObject)parser.nextValue();
    this.token = obj.getString("token");
  }

  public String getCardtoken() {
    return this.token;
  }
}
