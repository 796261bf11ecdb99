/*
 * The code is read once at construction; a missing or non-numeric "code" makes the constructor
 * throw JSONException.
 */
package co.zenletor.platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "status" object of a Leonis server answer. Code 0 is success.
 */
public class LeonisStatus {

  private int code;

  public LeonisStatus(JSONObject status) throws JSONException {
    this.code = status.getInt("code");
  }

  public int getCode() {
    return code;
  }
}
