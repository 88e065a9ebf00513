/*
 * Lists songs of the connected music server: the radio favorites (browse type 21), the top
 * stations (22), the songs matching the browse filters (24) or the songs of a playlist (26). Like
 * Search, it waits for the connected-server check, appends the result pages to the adapter and
 * loads song info once the last page is in. Choosing a song by tap or context menu sends a queue
 * command with the list position.
 */
package de.selvolia.android.rokucontrol;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.Toast;

import de.selvolia.android.rokucontrol.MusicModuleLink.PlayingInfo;

import java.util.ArrayList;
import java.util.List;

public class Songs extends ListActivity {
	private static final String LOG_TAG = "rokucontrol.Songs";
	/**
	 * These values of the BROWSE_TYPE extra map to fixed requests in listSongs. Any other value,
	 * including the default 0 and the 24 of the filtered list, takes the default branch with the
	 * BROWSE_FILTER list.
	 */
	static final int BROWSE_FAVORITES = 21;
	static final int BROWSE_TOP_STATIONS = 22;
	static final int BROWSE_PLAYLIST = 26;
	/**
	 * Custom argument of a song info request whose station is to be removed from the favorites.
	 */
	private static final String REMOVE_FAVORITE = "removeFavorite";

	/**
	 * Taken from RemoteControl in onCreate, which also makes musicClient its client, so this
	 * screen receives the link's results while it is open.
	 */
	private MusicModuleLink musicModuleLink;
	/**
	 * Fills in the info line of each row. postResult starts it only once remainingCount is 0, and
	 * doMenuAction stops it before sending any queue command.
	 */
	private SongInfoLoader songInfoLoader;
	/**
	 * Its items are handed back from onRetainNonConfigurationInstance, so a recreated screen
	 * reuses the rows instead of asking the server again.
	 */
	private PartialResultListInfoItemAdapter listAdapter;
	private SettingsHelper settingsHelper;
	private int browseType;
	/**
	 * May be null when the intent has no BROWSE_FILTER extra. Util.makeTitle accepts null, and
	 * listSongs passes the list on as it is.
	 */
	private ArrayList<BrowseFilter> browseFilterList;

	/**
	 * Bound to the looper of the thread that constructs the activity. Callbacks post their
	 * adapter, view and toast work through it instead of doing that work in the callback.
	 */
	final Handler callbackHandler = new Handler();

	/**
	 * Adapter, progress and toast work from these callbacks goes through postResult, postInfo,
	 * postMessage or callbackHandler. New requests, such as listSongs and removeFromFavorites, are
	 * sent straight from the callback.
	 */
	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {
		@Override
		public void onGetConnectedServerResult(boolean bSuccess) {
			// Listing only follows a successful connected-server check. On failure the list stays
			// empty, and postMessage hides the progress bar.
			if (bSuccess) {
				listSongs();
			} else {
				postMessage(getString(R.string.server_not_connected));
			}
		}

		@Override
		public void onListSongsResult(List<String> result, int totalCount, int remainingCount) {
			postResult(result, totalCount, remainingCount);
		}

		// Playlist pages take the same path as filtered pages, so both are appended and counted in
		// the same way.
		@Override
		public void onListPlaylistSongsResult(List<String> result, int totalCount, int remainingCount) {
			postResult(result, totalCount, remainingCount);
		}

		// The insert and append callbacks show a toast on success only. A false result shows
		// nothing here.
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
			// Only answers with exactly one custom argument are used. That argument is either the
			// REMOVE_FAVORITE marker set by doMenuAction or an adapter Item whose info is then
			// applied through postInfo. Anything else is dropped.
			if (null != playingInfo && customArgs != null && customArgs.length == 1) {
				if (REMOVE_FAVORITE.equals(customArgs[0])) {
					// The menu only knows the list position, so the id of the station to remove
					// comes from this song info answer.
					musicModuleLink.removeFromFavorites(playingInfo.id);
				} else if (customArgs[0] instanceof PartialResultListInfoItemAdapter.Item) {
					postInfo(playingInfo, (PartialResultListInfoItemAdapter.Item) customArgs[0]);
				}
			}
		}

		@Override
		public void onRemoveFromFavoritesResult(int nResult) {
			// Only 1 counts as success. Any other value shows "no" and leaves the list as it is.
			postMessage(getString(R.string.remove_from_favorites) + ": "
					+ getString(nResult == 1 ? R.string.yes : R.string.no));
			// After a removal the rows are cleared before listSongs runs again. Without the clear,
			// the new pages would be appended below the old rows.
			if (nResult == 1) {
				callbackHandler.post(new Runnable() {
					public void run() {
						listAdapter.clear();
						setProgressBarIndeterminateVisibility(true);
						listSongs();
					}
				});
			}
		}

		@Override
		public void onError(int transactionId, java.lang.Exception e, String msg) {
			postMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; Android throws when a feature is
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.list);

		settingsHelper = new SettingsHelper(PreferenceManager.getDefaultSharedPreferences(this));
		listAdapter = new PartialResultListInfoItemAdapter(this);
		setListAdapter(listAdapter);
		registerForContextMenu(getListView());

		browseType = getIntent().getIntExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 0);
		browseFilterList = getIntent().getParcelableArrayListExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER");
		String title = getIntent().getStringExtra("de.selvolia.android.rokucontrol.TITLE");
		// A non-empty TITLE extra wins. Otherwise the title joins the filter texts, which gives an
		// empty title when there are no filters.
		setTitle(TextUtils.isEmpty(title) ? Util.makeTitle(browseFilterList) : title);

		musicModuleLink = RemoteControl.getMusicModuleLink();
		musicModuleLink.setClient(musicClient);

		// Rows kept from a configuration change are shown at once without a server call. Only a
		// fresh start runs getConnectedServer, and its success reply triggers listSongs.
		@SuppressWarnings("unchecked")
		List<PartialResultListInfoItemAdapter.Item> items = (List<PartialResultListInfoItemAdapter.Item>) getLastNonConfigurationInstance();
		if (items != null) {
			listAdapter.addAll(items);
			setProgressBarIndeterminateVisibility(false);
		} else {
			setProgressBarIndeterminateVisibility(true);
			musicModuleLink.getConnectedServer();
		}

		// The loader is built after the first request goes out. postResult reaches it only through
		// callbackHandler, which runs after onCreate has returned.
		songInfoLoader = new SongInfoLoader(getListView(), listAdapter, musicModuleLink);
		MusicServer musicServer = getIntent().getParcelableExtra(Browse.KEY_MUSIC_SERVER);
		// For a radio server the info column is hidden and no info is loaded. Without a
		// MUSIC_SERVER extra, info stays enabled.
		if (musicServer != null && MusicModuleLink.ServerType.radio == musicServer.getType()) {
			listAdapter.hideInfo();
			songInfoLoader.disable();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return listAdapter.getAll();
	}

	/**
	 * Picks the request from browseType. A playlist is chosen by the INDEX extra, which defaults
	 * to 0. Replies arrive in onListSongsResult or onListPlaylistSongsResult.
	 */
	private void listSongs() {
		switch (browseType) {
		case BROWSE_FAVORITES:
			musicModuleLink.listSongs(new BrowseFilter(BrowseFilter.Type.Favorites));
			break;
		case BROWSE_TOP_STATIONS:
			musicModuleLink.listSongs(new BrowseFilter(BrowseFilter.Type.TopStations));
			break;
		case BROWSE_PLAYLIST:
			musicModuleLink.listPlaylistSongs(getIntent().getIntExtra("de.selvolia.android.rokucontrol.INDEX", 0));
			break;
		default:
			musicModuleLink.listSongs(browseFilterList);
		}
	}

	/**
	 * A tap runs the action named by the song touch setting, which uses the same ids as the
	 * context menu, and then closes with RESULT_OK. It closes even when the setting names no known
	 * action.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "onListItemClick: position = " + position);
		doMenuAction(settingsHelper.getSongTouchBehaviour(), position);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.song_item, menu);
		// Removing a favorite is offered only in the favorites list.
		menu.findItem(R.id.menu_favorites_remove).setVisible(browseType == BROWSE_FAVORITES);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(String.valueOf(getListAdapter().getItem(info.position)));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		if (doMenuAction(item.getItemId(), info.position)) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Returns false only for an id it doesn't know. Every known action stops info loading first
	 * and passes the list position on unchanged.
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
		case R.id.menu_favorites_remove:
			songInfoLoader.stopLoading();
			// Removal takes two steps: this asks for the row's song info tagged REMOVE_FAVORITE,
			// and onGetSongInfoResult then removes by the returned id.
			musicModuleLink.getSongInfo(position, REMOVE_FAVORITE);
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Each page sets the total size, appends its names in order, and keeps the progress bar while
	 * more rows remain. Example: a total of 150 rows arriving as 100 then 50 gives remainingCount
	 * 50 on the first call, so the bar stays. The second call has remainingCount 0, so the bar
	 * hides and info loading starts.
	 */
	private void postResult(final List<String> songList, final int totalCount, final int remainingCount) {
		callbackHandler.post(new Runnable() {
			public void run() {
				listAdapter.setResultSize(totalCount);
				for (String name : songList) {
					listAdapter.add(new PartialResultListInfoItemAdapter.Item(name));
				}
				// The empty-result toast depends on the reported total, not on the size of this
				// page, so it shows only when the server has no rows at all.
				if (totalCount == 0) {
					Toast.makeText(Songs.this, R.string.empty_result, Toast.LENGTH_LONG).show();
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
				songInfoLoader.updatePlayingInfo(playingInfo, item);
			}
		});
	}

	/**
	 * Any message also hides the progress bar. A failed connection or an error therefore ends the
	 * loading indicator, and the success toasts of queue commands hide it too.
	 */
	private void postMessage(final String message) {
		callbackHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				Toast.makeText(Songs.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
