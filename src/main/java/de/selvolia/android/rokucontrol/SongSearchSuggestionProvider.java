/*
 * Provides recent-query suggestions for song searches, stored under AUTHORITY. Any code that saves
 * queries must use the same authority and mode.
 */
package de.selvolia.android.rokucontrol;

import android.content.SearchRecentSuggestionsProvider;

public class SongSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	
	final static String AUTHORITY = "de.selvolia.android.rokucontrol.SongSearchSuggestionProvider";
	final static int MODE = DATABASE_MODE_QUERIES;
	
	public SongSearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
