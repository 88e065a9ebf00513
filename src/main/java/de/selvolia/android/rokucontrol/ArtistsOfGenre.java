/*
 * Lists artists that match the incoming browse filters, using the same flow as the album list. The
 * shared MusicModuleLink is asked for the connected server, a successful reply starts the artist
 * query, and result batches are posted to the UI thread with an "All" row at position 0. "All"
 * opens Songs with the current filters. Any other row opens AlbumsOfArtist with an Artist filter
 * added. A RESULT_OK coming back from either child finishes this activity with RESULT_OK too.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ArtistsOfGenre extends ListActivity
{
	private static final String LOG_TAG = "rokucontrol.ArtistsOfGenre";
	private static final int RC_SONGS = 200;
	private PartialResultListSectionAdapter listAdapter;
	private ArrayList<BrowseFilter> browseFilterList;
	private MusicModuleLink musicModuleLink;
	/**
	 * Handler bound to the main thread that creates the activity. It moves adapter and progress
	 * updates out of the link callbacks onto that thread.
	 */
	final Handler callbackHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.list);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SettingsHelper settingsHelper = new SettingsHelper(sp);
		listAdapter = new PartialResultListSectionAdapter(this, settingsHelper.getBrowseListSort());
		
		setListAdapter(listAdapter);
		browseFilterList = getIntent().getParcelableArrayListExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER");
		setTitle(Util.makeTitle(browseFilterList));

		musicModuleLink = RemoteControl.getMusicModuleLink();
		// The client is a field initializer, so it exists before onCreate registers it with the
		// shared link.
		musicModuleLink.setClient(musicClient);
		
		// A non-null value is the list saved before a configuration change, already including
		// "All", so no new request is sent and the spinner is turned off.
		@SuppressWarnings("unchecked")
		List<String> result = (List<String>) getLastNonConfigurationInstance();
		if (result != null) {
			listAdapter.addAll(result);
			setProgressBarIndeterminateVisibility(false);
		} else {
			setProgressBarIndeterminateVisibility(true);
			musicModuleLink.getConnectedServer();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// Hands over the adapter's live backing list, "All" row included, to the next instance.
		return listAdapter.getAll();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		Intent intent;
		// Row 0 is the "All" entry inserted by postResult.
		if (position == 0) {
			intent = new Intent(this, Songs.class);
			Log.d(LOG_TAG, "onListItemClick: position = 0");
			// the All item keeps the current BROWSE_FILTER
			intent.putExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER", browseFilterList);
			intent.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24);
		} else {
			intent = new Intent(this, AlbumsOfArtist.class);
			String artist = (String) getListAdapter().getItem(position);
			Log.d(LOG_TAG, "onListItemClick: artist = " + artist);
			// Copies the list so that appending the artist does not change browseFilterList, which
			// row 0 and later taps still rely on.
			ArrayList<BrowseFilter> extendedBrowseFilter = new ArrayList<BrowseFilter>(browseFilterList);
			extendedBrowseFilter.add(new BrowseFilter(BrowseFilter.Type.Artist, artist));
			intent.putExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER", extendedBrowseFilter);		
			intent.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24);
		}
		startActivityForResult(intent, RC_SONGS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// AlbumsOfArtist itself finishes with RESULT_OK when its Songs child does, so a chosen
		// song closes this screen too.
		if (requestCode == RC_SONGS && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Registered with the shared link in onCreate. Only the server check, the artist list and the
	 * error callbacks are overridden here.
	 */
	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client()
	{
		@Override
		public void onGetConnectedServerResult(boolean bSuccess)
		{
			if (bSuccess) {
				musicModuleLink.listArtists(browseFilterList);
			} else {
				postMessage(getString(R.string.server_not_connected));
			}
		}
		
		@Override
		public void onListArtistsResult(List<String> list, int totalCount, int remainingCount) 
		{
			Log.d(LOG_TAG, "onListArtistsResult");
			postResult(list, totalCount, remainingCount);
		}
		
		@Override
		public void onError(int transactionId, Exception ex, String message) 
		{
			postMessage(message);
		}
		
	};

	/**
	 * Sets the count to totalCount + 1 to make room for "All". For example, totalCount 8 with a
	 * batch of 8 gives 9 loaded rows of 9, and a remainingCount of 0 stops the spinner.
	 */
	private void postResult(final List<String> result, final int totalCount, final int remainingCount) 
	{
		callbackHandler.post(new Runnable() {
			public void run() {
				// Before the first batch the count is zero, so "All" is added exactly once and
				// always lands at position 0.
				if (listAdapter.isEmpty()) listAdapter.add(getString(R.string.all));
				listAdapter.setResultSize(totalCount + 1);
				listAdapter.addAll(result);
				setProgressBarIndeterminateVisibility(remainingCount > 0);
			}
		});
	}

	/**
	 * Used for both a failed server lookup and link errors. It stops the spinner before showing a
	 * long toast on the UI thread.
	 */
	private void postMessage(final String message) 
	{
		callbackHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				Toast.makeText(ArtistsOfGenre.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
}
