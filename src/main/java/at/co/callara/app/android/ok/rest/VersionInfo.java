/*
 * Parses a JSON object and keeps its "version" string; a non-object top level throws
 * ClassCastException, and a missing key throws JSONException.
 */
package at.co.callara.app.android.ok.rest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VersionInfo {

  private String version;

  public VersionInfo (String resp) throws JSONException {
    JSONTokener parser = new JSONTokener(resp);
    JSONObject obj = (JSONObject)parser.nextValue();
    this.version = obj.getString("version");
  }

  public String getVersion() {
    return this.version;
  }
}
