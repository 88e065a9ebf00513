/*
 * Reads one scrobbled track's title out of a JSON response and keeps it for later reads and a
 * debug string.
 */
package de.selvolia.android.rokucontrol.lastfm;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrobbleResult implements Inflatable {
	
	private String track;

	@Override
	public void inflate(JSONObject jObj) throws JSONException {
		// Each getJSONObject/getString throws JSONException when its key is missing or of the
		// wrong type, so the track field is only set when the whole scrobbles/scrobble/track path
		// exists.
		JSONObject scrobbles = jObj.getJSONObject("scrobbles");
		JSONObject scrobble = scrobbles.getJSONObject("scrobble");
		JSONObject track = scrobble.getJSONObject("track");
		this.track = track.getString("#text");
	}

	public String getTrack() {
		return track;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ScrobbleResult [");
		// A null track, when nothing was inflated, prints as "ScrobbleResult []".
		if (track != null) {
			builder.append("track=").append(track);
		}
		builder.append("]");
		return builder.toString();
	}

}
