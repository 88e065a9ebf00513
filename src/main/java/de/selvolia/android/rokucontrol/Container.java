/*
 * Browses the server's folder tree one container at a time, with the server holding the current
 * position. A tap calls containerEnter or containerExit. On success, getCurrentContainerPath and
 * then listContainerContents refill the list through handler-posted updates. Below the root a ".."
 * row is added at the top, and positionOffset turns list rows into container indexes.
 * positionHistory records the index chosen in each path so the scroll position comes back on
 * return. When entering fails, the item is treated as a song: the configured touch action runs and
 * the activity finishes with OK. Once every entry has arrived, SongInfoLoader fetches details for
 * the rows.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

/**
 * Class to list contents of a specific container i.e. folder and play these
 * files
 */
public class Container extends ListActivity {

	private static final String LOG_TAG = "rokucontrol.Container";

	/**
	 * List rows are matched against this marker through String.valueOf, so a container that is
	 * literally named ".." would be handled as the parent row.
	 */
	private static final String PARENT_CONTAINER = "..";

	private PartialResultListInfoItemAdapter listAdapter;

	private MusicModuleLink musicModuleLink;

	// Offset from list position to container index (-1 if a parent entry is shown)
	private int positionOffset;

	/**
	 * Set from onGetCurrentContainerPathResult; "/" means the root, and the value keys
	 * positionHistory.
	 */
	private String currentPath;

	/**
	 * Container index of the last tapped row. onContainerEnterResult reuses it as the song index
	 * when entering fails.
	 */
	private int currentPosition;

	/**
	 * Maps a path to the container index tapped inside it. The entry is dropped when leaving that
	 * path upward, so the folder opens at the top next time.
	 */
	private HashMap<String, Integer> positionHistory;

	private SettingsHelper settingsHelper;

	private SongInfoLoader songInfoLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.list);
		settingsHelper = new SettingsHelper(PreferenceManager.getDefaultSharedPreferences(this));
		listAdapter = new PartialResultListInfoItemAdapter(this);
		setListAdapter(listAdapter);
		positionHistory = new HashMap<String, Integer>();
		registerForContextMenu(getListView());

		String title = getIntent().getStringExtra("de.selvolia.android.rokucontrol.TITLE");
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}

		musicModuleLink = RemoteControl.getMusicModuleLink();
		musicModuleLink.setClient(musicClient);

		// Check if instance state was retained
		List<PartialResultListInfoItemAdapter.Item> items = (List<PartialResultListInfoItemAdapter.Item>) getLastNonConfigurationInstance();
		if (items != null) {
			listAdapter.addAll(items);
			// The retained rows start with ".." below the root, so positions are offset again.
			positionOffset = (!items.isEmpty() && PARENT_CONTAINER.equals(String.valueOf(items.get(0)))) ? -1 : 0;
			setProgressBarIndeterminateVisibility(false);
		} else {
			setProgressBarIndeterminateVisibility(true);
			musicModuleLink.getConnectedServer();
		}

		// Built after the adapter and link exist; it needs both to request song info for rows.
		songInfoLoader = new SongInfoLoader(getListView(), listAdapter, musicModuleLink);

	}

	/**
	 * Preserves state on configuration changes
	 * 
	 * @return List items
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return listAdapter.getAll();
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int pos, long id) {
		PartialResultListInfoItemAdapter.Item item = (PartialResultListInfoItemAdapter.Item) getListAdapter().getItem(
				pos);
		// Example: below the root, row 0 is "..", so tapping row 3 gives container index 2.
		currentPosition = positionOffset + pos;
		if (PARENT_CONTAINER.equals(String.valueOf(item))) {
			positionHistory.remove(currentPath);
			setProgressBarIndeterminateVisibility(true);
			musicModuleLink.containerExit();

		} else {
			// Saved before entering, so returning to this path with ".." can restore the scroll
			// position.
			positionHistory.put(currentPath, currentPosition);
			setProgressBarIndeterminateVisibility(true);
			musicModuleLink.containerEnter(currentPosition);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		PartialResultListInfoItemAdapter.Item item = (PartialResultListInfoItemAdapter.Item) getListAdapter().getItem(
				pos);
		// Select long term action for songs
		if (!PARENT_CONTAINER.equals(String.valueOf(item))) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.song_item, menu);
			menu.setHeaderTitle(String.valueOf(item));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Convert list position to container index
		int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position + positionOffset;
		// Unknown item ids return false, which hands them to the default handling.
		return doMenuAction(item.getItemId(), pos) ? true : super.onContextItemSelected(item);
	}

	/**
	 * pos is a container index, not a list row. The action is a menu id, and
	 * onContainerEnterResult also passes the song-touch preference here, so that preference must
	 * hold one of these ids or nothing happens. Pending song info loading is stopped before each
	 * queue command.
	 */
	private boolean doMenuAction(int action, int pos) {
		boolean handled = true;

		switch (action) {
			case R.id.menu_append_all_queue:
				songInfoLoader.stopLoading();
				musicModuleLink.nowPlayingAppendAllCheckContainer();
				break;
			case R.id.menu_append_queue:
				songInfoLoader.stopLoading();
				musicModuleLink.nowPlayingAppendCheckContainer(pos);
				break;
			case R.id.menu_insert_queue:
				songInfoLoader.stopLoading();
				musicModuleLink.nowPlayingInsertCheckContainer(pos);
				break;
			case R.id.menu_play_queue:
				songInfoLoader.stopLoading();
				musicModuleLink.queueAndPlayCheckContainer(pos);
				break;
			case R.id.menu_play_queue_one:
				songInfoLoader.stopLoading();
				musicModuleLink.queueAndPlayOneCheckContainer(pos);
				break;
			default:
				handled = false;
		}
		return handled;
	}

	/**
	 * Posted to the same handler before listContainerContents is sent, so the old rows are removed
	 * before any new chunk is added.
	 */
	private void postClear() {
		callbackHandler.post(new Runnable() {
			public void run() {
				listAdapter.clear();
			}
		});
	}

	private void postResult(final List<String> containerContent, final int totalCount, final int remainingCount) {
		callbackHandler.post(new Runnable() {
			public void run() {
				// At the root there is no parent row. Below it, ".." is added only for the first
				// chunk, when the adapter is still empty after postClear, and the result size
				// counts it. Example: 40 entries give a size of 41.
				if ("/".equals(currentPath)) {
					positionOffset = 0;
					listAdapter.setResultSize(totalCount);
				} else {
					positionOffset = -1;
					if (listAdapter.isEmpty()) {
						listAdapter.add(new PartialResultListInfoItemAdapter.Item(PARENT_CONTAINER));
					}
					listAdapter.setResultSize(totalCount + 1);
				}
				for (String song : containerContent) {
					listAdapter.add(new PartialResultListInfoItemAdapter.Item(song));
				}
				setProgressBarIndeterminateVisibility(remainingCount > 0);

				// If all entries were retrieve scroll to previous list position
				if (remainingCount == 0) {
					if (positionHistory.containsKey(currentPath)) {
						// The saved value is a container index, so subtracting the offset gives
						// the row. Example: index 5 below the root selects row 6.
						getListView().setSelection(positionHistory.get(currentPath) - positionOffset);
					}
					// Post info loader to run after refresh of list
					songInfoLoader.doLoading(positionOffset);
				}
			}
		});
	}

	private void postMessage(final String message) {
		callbackHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				Toast.makeText(Container.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void postFinish() {
		callbackHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}

	private void postInfo(final MusicModuleLink.PlayingInfo playingInfo,
			final PartialResultListInfoItemAdapter.Item item) {
		callbackHandler.post(new Runnable() {
			public void run() {
				songInfoLoader.updatePlayingInfo(playingInfo, item);
			}
		});
	}

	/**
	 * Every adapter and progress update from the callbacks is posted through this handler rather
	 * than run directly.
	 */
	final Handler callbackHandler = new Handler();

	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {

		@Override
		public void onGetConnectedServerResult(boolean bSuccess) {
			if (bSuccess) {
				musicModuleLink.getCurrentContainerPath();
			} else {
				postMessage(getString(R.string.server_not_connected));
			}
		}

		@Override
		public void onGetCurrentContainerPathResult(String path) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onGetCurrentContainerPathResult: " + path);
			currentPath = path;
			// A null path stops the refresh, so the current rows stay and the spinner keeps
			// running.
			if (path != null) /* not connected */{
				postClear();
				musicModuleLink.listContainerContents();
			}
		}

		public void onListContainerContentsResult(List<String> containerContent, int totalCount, int remainingCount) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onListContainerContentsResult");
			postResult(containerContent, totalCount, remainingCount);
		}

		@Override
		public void onContainerEnterResult(boolean bSuccess) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onContainerEnterResult: " + bSuccess);
			if (bSuccess) {
				musicModuleLink.getCurrentContainerPath();
			} else {
				// A failed enter means the tapped entry is not a container, so the user's touch
				// preference is applied to it as if chosen from the menu.
				int songTouchBehaviour = settingsHelper.getSongTouchBehaviour();
				doMenuAction(songTouchBehaviour, currentPosition);
				postFinish();
			}
		}

		@Override
		public void onContainerExitResult(boolean bSuccess) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onContainerExitResult: " + bSuccess);
			if (bSuccess) {
				musicModuleLink.getCurrentContainerPath();
			}
		}

		@Override
		public void onNowPlayingAppend(boolean bSuccess) {
			// Each queue callback only reports its outcome; a failure means the operation was not
			// allowed on a container.
			if (bSuccess) {
				postMessage(getString(R.string.song_appended_to_queue));
			} else {
				postMessage(getString(R.string.op_not_allowed_container));
			}
		}

		@Override
		public void onNowPlayingAppendAll(boolean bSuccess) {
			if (bSuccess) {
				postMessage(getString(R.string.song_appended_all_to_queue));
			} else {
				postMessage(getString(R.string.op_not_allowed_container));
			}
		}

		@Override
		public void onNowPlayingInsert(boolean bSuccess) {
			if (bSuccess) {
				postMessage(getString(R.string.song_inserted_into_queue));
			} else {
				postMessage(getString(R.string.op_not_allowed_container));
			}
		}

		@Override
		public void onQueueAndPlayResult(boolean bSuccess) {
			// Starting playback needs no confirmation, so only failures are reported.
			if (!bSuccess) {
				postMessage(getString(R.string.op_not_allowed_container));
			}
		}

		@Override
		public void onQueueAndPlayOneResult(boolean bSuccess) {
			if (!bSuccess) {
				postMessage(getString(R.string.op_not_allowed_container));
			}
		}

		@Override
		public void onGetSongInfoResult(MusicModuleLink.PlayingInfo playingInfo, Object... customArgs) {
			// customArgs carries the Item the request was made for. Any other shape, or a null
			// info, is ignored.
			if ((playingInfo != null) && (customArgs != null) && (customArgs.length == 1)
					&& (customArgs[0] instanceof PartialResultListInfoItemAdapter.Item)) {
				postInfo(playingInfo, (PartialResultListInfoItemAdapter.Item) customArgs[0]);
			}
		}

		@Override
		public void onError(int transactionId, Exception exception, final String message) {
			postMessage(message);
		}

	};

}
