/*
 * Shows the settings screen built from the preferences XML. The scrobble checkbox is enabled only
 * while the stored last.fm session flag is true, and it is unchecked when that flag is false; this
 * is checked again on each restart together with reloading the host field. The last.fm logo opens
 * a web page, and two entries clear the host history and the saved search suggestions after a yes
 * or no dialog.
 */
package de.selvolia.android.rokucontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;

public class PreferencesFromXml extends PreferenceActivity {
	private static final String LOG_TAG = "rokucontrol.Preferences";
	private CheckBoxPreference prefScrobble;
	private Preference lastFmLogo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The cast assumes the "scrobble" key is declared as a checkbox in the preferences XML.
		prefScrobble = (CheckBoxPreference) getPreferenceScreen().findPreference("scrobble");
				
		lastFmLogo = getPreferenceScreen().findPreference("lastfm_logo");
		final Uri lastFMUri = Uri.parse(getString(R.string.last_fm_home_url));
		final Intent lastFMLink = new Intent(Intent.ACTION_VIEW, lastFMUri);
		// Tapping the logo fires an ACTION_VIEW intent for the last.fm home URL string.
		lastFmLogo.setIntent(lastFMLink);
		applyLastFMStateChange();
		
		Preference clearSearchHistoryPref = getPreferenceScreen().findPreference("clear_search_history");
		clearSearchHistoryPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				clearHistory(R.string.quest_clear_search_history);
				return true;
			}
		});
		
		Preference clearHostHistoryPref = getPreferenceScreen().findPreference("clear_host_history");
		clearHostHistoryPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				clearHistory(R.string.quest_clear_host_history);
				return true;
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(LOG_TAG, "onRestart");
		// reload host preference from the shared preferences
		final EditTextPreference editHostPref = (EditTextPreference) getPreferenceScreen().findPreference("host");		
		// Reads the stored "host" value, falling back to the field's current text when none is
		// stored, so the edit field matches shared preferences after the activity restarts.
		String host = editHostPref.getSharedPreferences().
				getString("host", editHostPref.getText());
		editHostPref.setText(host);
		applyLastFMStateChange();
	}
	
	private void applyLastFMStateChange() {		
		// A missing flag counts as no session.
		boolean hasSession = prefScrobble.getSharedPreferences().
			getBoolean("lastfm_has_session", false);
		// disable or enable scrobble preference
		prefScrobble.setEnabled(hasSession);
		if (!hasSession) {
			// Unchecking while disabled keeps scrobbling off whenever no session is stored.
			prefScrobble.setChecked(false);
		}
	}
	
	/**
	 * The message resource doubles as the action selector in the yes handler; an id matching
	 * neither case just closes the dialog. The dialog cannot be cancelled with back, so the user
	 * must choose yes or no.
	 */
	private void clearHistory(final int resourceId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(resourceId).setCancelable(false).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						switch (resourceId) {
						case R.string.quest_clear_search_history:
							doClearSearchHistory();
							break;
						case R.string.quest_clear_host_history:
							doClearHostHistory();
							break;
						default:
						}
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected void doClearHostHistory() {
		// Host history lives in the default shared preferences, which is what HostList is given
		// here.
		HostList.clearHistory(PreferenceManager.getDefaultSharedPreferences(this));
        Log.i(LOG_TAG, "host history cleared");
	}
	
	protected void doClearSearchHistory() {
		// Uses the suggestion provider's authority and mode so that clearHistory removes all saved
		// search queries.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				SongSearchSuggestionProvider.AUTHORITY,
				SongSearchSuggestionProvider.MODE);
		suggestions.clearHistory();
        Log.i(LOG_TAG, "search history cleared");
	}
}
