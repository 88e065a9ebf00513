/*
 * Lets the user search the connected music server's songs and queue the results. On a fresh start
 * it asks MusicModuleLink for the connected server; on success the system search box opens, and
 * the query returns through onNewIntent to start a search. Results arrive in batches through the
 * client, are posted to the UI thread and appended to the adapter. Once the last batch is in,
 * SongInfoLoader loads details for each song, and these come back tagged with their list item.
 * Choosing a song by tap or context menu stops that loading and sends a queue command with the
 * list position.
 */
package de.selvolia.android.rokucontrol;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.Toast;

import de.selvolia.android.rokucontrol.MusicModuleLink.PlayingInfo;
import de.selvolia.android.rokucontrol.MusicModuleLink.SearchDomain;
import de.selvolia.android.rokucontrol.PartialResultListInfoItemAdapter.Item;

import java.util.List;

public class Search extends ListActivity {
	private static final String LOG_TAG = "rokucontrol.Search";

	private MusicModuleLink musicModuleLink;
	private SongInfoLoader songInfoLoader;

	private PartialResultListInfoItemAdapter listAdapter;
	private SettingsHelper settingsHelper;
	private MusicServer musicServer;

	final Handler callbackHandler = new Handler();

	// Event handling method: handles results coming from SoundBridge
	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {
		@Override
		public void onGetConnectedServerResult(boolean bSuccess) {
			if (bSuccess) {
				// The search box is opened only once a connected server is confirmed; otherwise
				// the message hides the spinner.
				postSearch();
			}
			else {
				postMessage(getString(R.string.server_not_connected));
			}
		}

		// Event handling method: handles results coming from SoundBridge
		@Override
		public void onSearchResult(SearchDomain domain, String query, final List<String> songList, final int totalCount, final int remainingCount) {
			Log.d(LOG_TAG, "onSearchResult. domain = " + domain + " totalCount = " + totalCount);
			postResult(songList, totalCount, remainingCount);
		}

		@Override
		public void onNowPlayingInsert(boolean bSuccess) {
			if (bSuccess) {
				postMessage(getString(R.string.song_inserted_into_queue));
			}
		}

		@Override
		public void onNowPlayingAppend(boolean bSuccess) {
			if (bSuccess) {
				postMessage(getString(R.string.song_appended_to_queue));
			}
		}

		@Override
		public void onNowPlayingAppendAll(boolean success) {
			if (success) {
				postMessage(getString(R.string.song_appended_all_to_queue));
			}
		}
		
		@Override
		public void onGetSongInfoResult(final PlayingInfo playingInfo, Object... customArgs) {
			// Only a non-null info with exactly one custom argument of type Item is handled;
			// anything else is dropped.
			if (null != playingInfo && customArgs != null && customArgs.length == 1 && customArgs[0] instanceof PartialResultListInfoItemAdapter.Item) {
				final PartialResultListInfoItemAdapter.Item item = (Item) customArgs[0];
				postInfo(playingInfo, item);
			}
		}

		@Override
		public void onError(int transactionId, Exception e, String msg) {
			// Every error ends the wait: postMessage hides the spinner and shows the text.
			postMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.list);
		
		settingsHelper = new SettingsHelper(PreferenceManager.getDefaultSharedPreferences(this));
		listAdapter = new PartialResultListInfoItemAdapter(this);
        setListAdapter(listAdapter);
        registerForContextMenu(getListView());

		musicModuleLink = RemoteControl.getMusicModuleLink();
		musicModuleLink.setClient(musicClient);
		
		// After a configuration change, the list returned by onRetainNonConfigurationInstance
		// comes back here and is shown without asking the server again. Otherwise the spinner runs
		// until the connected-server check answers.
		List<PartialResultListInfoItemAdapter.Item> items = (List<PartialResultListInfoItemAdapter.Item>) getLastNonConfigurationInstance();
		if (items != null) {
			listAdapter.addAll(items);
			setProgressBarIndeterminateVisibility(false);
		}
		else {
			setProgressBarIndeterminateVisibility(true);
			musicModuleLink.getConnectedServer();
		}
        
		// Null when the intent carries no server; then item info stays visible and the loader
		// stays enabled.
		musicServer = getIntent().getParcelableExtra(Browse.KEY_MUSIC_SERVER);

		songInfoLoader = new SongInfoLoader(getListView(), listAdapter, musicModuleLink);

		if (musicServer != null) {
			// For radio servers, no song info is shown or loaded.
			if (MusicModuleLink.ServerType.radio == musicServer.getType()) {
				listAdapter.hideInfo();
				songInfoLoader.disable();
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return listAdapter.getAll();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String queryAction = intent.getAction();
		// Only search intents are handled; any other action is ignored.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String queryString = intent.getStringExtra(SearchManager.QUERY);

			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SongSearchSuggestionProvider.AUTHORITY, SongSearchSuggestionProvider.MODE);
			suggestions.saveRecentQuery(queryString, null);
			
			// Old results are cleared before the new batches start arriving through
			// onSearchResult.
			listAdapter.clear();
			setProgressBarIndeterminateVisibility(true);

			// Initiate the search for a song
			musicModuleLink.search(SearchDomain.All, queryString);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "onListItemClick: position = " + position);
		// The tap action is the menu id chosen in settings. The activity finishes with RESULT_OK
		// whether or not doMenuAction recognises it.
		int actionId = settingsHelper.getSongTouchBehaviour();
		doMenuAction(actionId, position);
		setResult(RESULT_OK);
		finish();
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.song_item, menu);
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // The header is the item's string form.
        menu.setHeaderTitle(String.valueOf(getListAdapter().getItem(info.position)));
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		Log.d(LOG_TAG, "onContextItemSelected: position = " + info.position);

        boolean handled = doMenuAction(item.getItemId(), info.position);

        if (handled)
        	return true;
        else
        	return super.onContextItemSelected(item);
    }

	/**
	 * Returns false for unknown ids so onContextItemSelected can pass them to the superclass. Each
	 * known command first stops the info loader, then sends the position as the list index.
	 */
	private boolean doMenuAction(int actionId, int position) {
		boolean handled = true;

		switch (actionId) {
		case R.id.menu_play_queue:
			songInfoLoader.stopLoading();
			musicModuleLink.queueAndPlay(position);
			break;

		case R.id.menu_play_queue_one:
			songInfoLoader.stopLoading();
			musicModuleLink.queueAndPlayOne(position);
			break;

		case R.id.menu_insert_queue:
			songInfoLoader.stopLoading();
			musicModuleLink.nowPlayingInsert(position);
			break;

		case R.id.menu_append_queue:
			songInfoLoader.stopLoading();
			musicModuleLink.nowPlayingAppend(position);
			break;

		case R.id.menu_append_all_queue:
			songInfoLoader.stopLoading();
			musicModuleLink.nowPlayingAppendAll();
			break;

		default:
			handled = false;
			break;
		}
		
		return handled;
	}

	private void postSearch() {
		// Opening the search box touches the UI, so it is posted to the main thread.
		callbackHandler.post(new Runnable() {
			public void run() {
				onSearchRequested();
			}
		});
	}

	private void postResult(final List<String> songList, final int totalCount, final int remainingCount) {
		callbackHandler.post(new Runnable() {
			public void run() {
				// Example: a first batch of 20 with totalCount 50 and remainingCount 30 appends 20
				// rows and keeps the spinner. The batch with remainingCount 0 hides it and starts
				// loading song info.
				listAdapter.setResultSize(totalCount);
				
				for (String name: songList) {
					listAdapter.add(new PartialResultListInfoItemAdapter.Item(name));
				}

				if (totalCount == 0) {
					Toast.makeText(Search.this, R.string.empty_result, Toast.LENGTH_LONG).show();
				}

				setProgressBarIndeterminateVisibility(remainingCount > 0);

				if (remainingCount == 0) {
					songInfoLoader.doLoading();
				}
			}
		});
	}

	private void postInfo(final PlayingInfo playingInfo, final PartialResultListInfoItemAdapter.Item item) {
		callbackHandler.post(new Runnable() {
			public void run() {
				// The loader matches the info to its row through the item carried back with the
				// result.
				songInfoLoader.updatePlayingInfo(playingInfo, item);
			}
		});
	}

	private void postMessage(final String message) {
		callbackHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				Toast.makeText(Search.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

}
