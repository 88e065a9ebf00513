/*
 * Lists albums that match the browse filters passed in the intent, fetched in batches through the
 * shared MusicModuleLink. onCreate registers the client and asks for the connected server, and a
 * successful reply triggers the album query. Each batch is posted to the UI thread, where an "All"
 * row is kept at position 0. Tapping a row opens Songs with the filters extended by that album, or
 * unchanged for "All". When Songs returns RESULT_OK, this activity also finishes with RESULT_OK,
 * passing the result up the chain.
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

public class AlbumsOfArtist extends ListActivity
{
	private static final String LOG_TAG = "rokucontrol.AlbumsOfArtist";
	private static final int RC_SONGS = 200;
	private PartialResultListSectionAdapter listAdapter;
	private ArrayList<BrowseFilter> browseFilterList;
	private MusicModuleLink musicModuleLink;
	/**
	 * Created on the thread that constructs the activity, the main thread. postResult and
	 * postMessage use it so that adapter and progress changes run there.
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
		// musicClient is a field initializer, so it is already set before onCreate runs and can be
		// registered here.
		musicModuleLink.setClient(musicClient);
		
		// After a configuration change, the list kept by onRetainNonConfigurationInstance already
		// holds the "All" row and the loaded albums. It is restored without a new server request,
		// and its count equals the restored size.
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
		return listAdapter.getAll();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		Intent intent = new Intent(this, Songs.class);
		intent.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 24);
		// for the All item the same BROWSE_FILTER
		if (position > 0) {
			String album = (String) getListAdapter().getItem(position);
			// Copies the list so that adding the album filter does not change this activity's own
			// browseFilterList.
			ArrayList<BrowseFilter> extendedBrowserFilterList = new ArrayList<BrowseFilter>(browseFilterList);
			extendedBrowserFilterList.add(new BrowseFilter(BrowseFilter.Type.Album, album));
			intent.putParcelableArrayListExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER", extendedBrowserFilterList);
		} else {
			intent.putParcelableArrayListExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER", browseFilterList);
		}
		startActivityForResult(intent, RC_SONGS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful Songs result closes this screen and forwards RESULT_OK to its own
		// caller.
		if (requestCode == RC_SONGS && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client()
	{
		@Override
		public void onGetConnectedServerResult(boolean bSuccess)
		{
			if (bSuccess) {
				musicModuleLink.listAlbums(browseFilterList);
			} else {
				postMessage(getString(R.string.server_not_connected));
			}
		}
		
		@Override
		public void onListAlbumsResult(List<String> list, int totalCount, int remainingCount) 
		{
			Log.d(LOG_TAG, "onListAlbumsResult");
			postResult(list, totalCount, remainingCount);
			
		}
		
		@Override
		public void onError(int transactionId, Exception ex, String message) 
		{
			postMessage(message);
		}
	};

	/**
	 * The extra row makes the count totalCount + 1. For example, totalCount 50 with a first batch
	 * of 20 gives a count of 51 with 21 loaded rows, and rows 21 to 50 return null until more
	 * batches arrive.
	 */
	private void postResult(final List<String> result, final int totalCount, final int remainingCount) 
	{
		callbackHandler.post(new Runnable() {
			public void run() {
				// isEmpty checks getCount, which is zero only before the first batch, so "All" is
				// inserted once and ahead of any album.
				if (listAdapter.isEmpty()) listAdapter.add(getString(R.string.all));
				listAdapter.setResultSize(totalCount + 1);
				listAdapter.addAll(result);
				// The spinner keeps turning while the server reports more results to come, and
				// stops with the last batch.
				setProgressBarIndeterminateVisibility(remainingCount > 0);
			}
		});
	}

	/**
	 * Stops the spinner and shows the message as a long toast, on the UI thread, for both
	 * server-not-connected and link errors.
	 */
	private void postMessage(final String message) 
	{
		callbackHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				Toast.makeText(AlbumsOfArtist.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

}
