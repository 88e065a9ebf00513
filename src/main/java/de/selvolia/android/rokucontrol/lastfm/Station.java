/*
 * Reads a station name from the "station" object of a JSON answer. getName returns null until
 * inflate succeeds.
 */
package de.selvolia.android.rokucontrol.lastfm;

import org.json.JSONException;
import org.json.JSONObject;

public class Station implements Inflatable {
	private String name;

	@Override
	public void inflate(JSONObject jObj) throws JSONException {
		name = jObj.getJSONObject("station").getString("name");
	}

	public String getName() {
		return name;
	}
}
