/*
 * Contract for objects that fill their own fields from a parsed JSON object.
 */
package de.selvolia.android.rokucontrol.lastfm;

import org.json.JSONException;
import org.json.JSONObject;

public interface Inflatable {

	void inflate(JSONObject jObj) throws JSONException;

}
