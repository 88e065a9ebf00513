/*
 * Fills a track's name, artist, album title, duration and one album image URL from the object
 * under the "track" key. Only that key is mandatory; other fields fall back to empty strings, 0 or
 * null, and the getters expose the parsed values.
 */
package de.selvolia.android.rokucontrol.lastfm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track implements Inflatable {
	private String name;
	private String artistName;
	private String albumTitle;
	private int duration;
	private String albumImageUrl;

	@Override
	public void inflate(JSONObject jObj) throws JSONException {
		JSONObject track = jObj.getJSONObject("track");
		name = track.optString("name");
		// optInt gives 0 when the key is absent or not numeric; integer division truncates, so
		// 215500 becomes 215.
		duration = track.optInt("duration") / 1000;

		JSONObject artist = track.optJSONObject("artist");
		// Empty rather than null when the artist object is missing, so callers can display it
		// directly.
		artistName = (artist == null) ? "" : artist.optString("name");

		JSONObject album = track.optJSONObject("album");
		albumTitle = (album == null) ? "" : album.optString("title");

		if (album != null) {
			JSONArray albumImages = album.optJSONArray("image");
			if (albumImages != null) {
				// With sizes small, large, extralarge, the URL ends as the extralarge one; with no
				// extralarge it stays the first. A missing "#text" in a chosen entry throws
				// JSONException.
				for (int i = 0; i < albumImages.length(); i++) {
					JSONObject albumImg = albumImages.getJSONObject(i);
					String size = albumImg.optString("size");
					// prefer the extralarge image, otherwise keep the first one found
					if ("extralarge".equals(size) || albumImageUrl == null) {
						albumImageUrl = albumImg.getString("#text");
					}
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getArtistName() {
		return artistName;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public int getDuration() {
		return duration;
	}

	public String getAlbumImageUrl() {
		return albumImageUrl;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Track [");
		if (albumImageUrl != null) {
			builder.append("albumImageUrl=").append(albumImageUrl).append(", ");
		}
		if (albumTitle != null) {
			builder.append("albumTitle=").append(albumTitle).append(", ");
		}
		if (artistName != null) {
			builder.append("artistName=").append(artistName).append(", ");
		}
		// duration is an int and always printed, unlike the nullable string fields.
		builder.append("duration=").append(duration).append(", ");
		if (name != null) {
			builder.append("name=").append(name);
		}
		builder.append("]");
		return builder.toString();
	}
}
