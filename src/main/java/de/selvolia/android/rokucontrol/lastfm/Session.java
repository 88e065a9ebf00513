/*
 * Holds a Last.fm session key and user name, either passed to the constructor or filled by inflate
 * from the "session" object of a JSON answer.
 */
package de.selvolia.android.rokucontrol.lastfm;

import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Inflatable {
	private String key;
	private String username;

	public Session() {
	}

	public Session(String key, String username) {
		this.key = key;
		this.username = username;
	}

	@Override
	public void inflate(JSONObject jObj) throws JSONException {
		// Both keys are required: a missing one aborts with JSONException.
		JSONObject session = jObj.getJSONObject("session");
		username = session.getString("name");
		key = session.getString("key");
	}

	public String getKey() {
		return key;
	}

	public String getUsername() {
		return username;
	}
}
