/*
 * Reads the user's preferences and turns the stored strings into sort enums, a layout flag and a
 * menu id. When a value is missing or unknown, it falls back to a default.
 */
package de.selvolia.android.rokucontrol;

import android.content.SharedPreferences;

import de.selvolia.android.rokucontrol.MusicModuleLink.BrowseListSort;
import de.selvolia.android.rokucontrol.MusicModuleLink.SongListSort;

public class SettingsHelper {
	private SharedPreferences settings;

	public SettingsHelper(SharedPreferences settings) {
		this.settings = settings;
	}

	public SharedPreferences getSettings() {
		return settings;
	}

	public SongListSort getSongListSort() {
		SongListSort sortMode;
		// valueOf throws for a name that matches no constant. That exception is a
		// RuntimeException, so a stale stored value falls back to none instead of crashing.
		try {
			sortMode = SongListSort.valueOf(settings
					.getString("container_sort", "none"));
		} catch (RuntimeException e) {
			sortMode = SongListSort.none;
		}
		return sortMode;
	}

	public BrowseListSort getBrowseListSort() {
		BrowseListSort sortMode;
		try {
			sortMode = BrowseListSort.valueOf(settings.getString(
					"browse_sort", "alpha"));
		} catch (RuntimeException e) {
			sortMode = BrowseListSort.alpha;
		}
		return sortMode;
	}

	public boolean isLargeListItem() {
		// Only the exact value "large" enables large rows. A missing key reads as "default" and
		// gives false.
		return "large".equals(settings.getString("list_item_height", "default"));
	}

	public int getSongTouchBehaviour() {
		// A missing or unrecognised value keeps this default; for example "foo" returns
		// R.id.menu_play_queue.
		int result = R.id.menu_play_queue;
		String setStr = settings.getString("song_touch_behaviour", "play_queue");
		if( "play_queue".equals(setStr) )
			result = R.id.menu_play_queue;
		else if( "play_queue_one".equals(setStr) )
			result = R.id.menu_play_queue_one;
		else if( "insert_queue".equals(setStr) )
			result = R.id.menu_insert_queue;
		else if( "append_queue".equals(setStr) )
			result = R.id.menu_append_queue;
		else if( "append_all_queue".equals(setStr) )
			result = R.id.menu_append_all_queue;
		return result;
	}
}
