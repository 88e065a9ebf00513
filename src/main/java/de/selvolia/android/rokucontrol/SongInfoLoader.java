/*
 * Requests per-song info for the rows currently visible in a list, and fills each row's info text
 * from the result. doLoading installs a scroll listener that loads once rows first appear and
 * again whenever scrolling stops. A touch scroll cancels pending requests through stopLoading.
 * Requests go to MusicModuleLink.getSongInfo with the row item attached, and updatePlayingInfo
 * formats a returned PlayingInfo into that item. After disable, doLoading and stopLoading do
 * nothing.
 */
package de.selvolia.android.rokucontrol;

import android.util.Log;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import java.util.ArrayList;

import de.selvolia.android.rokucontrol.MusicModuleLink.PlayingInfo;
import de.selvolia.android.rokucontrol.PartialResultListInfoItemAdapter.Item;

public class SongInfoLoader {
	private static final String LOG_TAG = "rokucontrol.SongInfoLoader"; 

	private MusicModuleLink musicModuleLink;
	private ListView listView;
	private PartialResultListInfoItemAdapter listAdapter;
	private boolean disable;

	public SongInfoLoader(ListView listView, PartialResultListInfoItemAdapter listAdapter, MusicModuleLink musicModuleLink) {
		this.listView = listView;
		this.listAdapter = listAdapter;
		this.musicModuleLink = musicModuleLink;
	}

	/**
	 * positionOffset is added to each visible position to form the song index sent to the link;
	 * offset 100 and row 3 request song 103. The new listener replaces any earlier scroll listener
	 * on the list.
	 */
	public void doLoading(final int positionOffset) {
		if (!disable) {
			OnScrollListener listener = new OnScrollListener() {
				// Each listener has its own flag, so every doLoading call triggers one initial
				// load.
				boolean init;

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Initial load as soon as items are visible
					if (!init && visibleItemCount > 0) {
						init = true;
						loadSongInfoForVisibleItems(positionOffset);
					}
				}
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE:
						loadSongInfoForVisibleItems(positionOffset);
						break;
					// Fling states are not handled, so requests keep running during a fling.
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						stopLoading();
						break;
					}
				}
			};
			listView.setOnScrollListener(listener);
		}
	}
	
	public void doLoading() {
		doLoading(0);
	}
	
	public void stopLoading() {
		if (!disable) {
			// Evicted argument arrays that hold a single Item are the ones queued here, so
			// clearing their loading flag stops those rows from showing as loading.
			ArrayList<Object[]> evictedArgs = musicModuleLink.stopGettingSongInfo();
			for (Object[] args : evictedArgs) {
				if (args != null && args.length == 1 && args[0] instanceof Item) {
					((Item)args[0]).setLoadingInfo(false);
				}
			}
		}
	}

	/**
	 * Disable loading will cause doLoading() and stopLoading to
	 * be ignored.
	 */
	public void disable() {
		disable = true;
	}
	
	private void loadSongInfoForVisibleItems(int positionOffset) {
		int firstPos = listView.getFirstVisiblePosition();
		int lastPos = listView.getLastVisiblePosition();
		Log.d(LOG_TAG, "loadSongInfoForVisibleItems " + firstPos + ":" + lastPos);
		for (int i = firstPos; i <= lastPos; i++) {
			Item item = (Item) listAdapter.getItem(i);
			// The list view may still show more rows than a new, shorter list has items.
			if (item != null && item.needsInfo()) {
				// An item is marked as loading only when the link returns a positive value for its
				// request.
				if (musicModuleLink.getSongInfo(i + positionOffset, item) > 0) {
					item.setLoadingInfo(true);
				}
			}
		}
	}

	/**
	 * Artist and album are joined with " - ". If neither is a name, location and genre are used
	 * instead; for example, with no artist or album, location "L" and genre "G" give "L - G".
	 */
	public void updatePlayingInfo(PlayingInfo playingInfo, Item item) {
		StringBuilder sb = new StringBuilder();
		if (Util.isName(playingInfo.artist))
			sb.append(playingInfo.artist);
		if (Util.isName(playingInfo.album)) {
			appendSeparatorIfEmpty(sb);
			sb.append(playingInfo.album);
		}
		if (sb.length() == 0) {
			// If we don't have artist or album - show location and genre info instead
			if (Util.isName(playingInfo.location))
				sb.append(playingInfo.location);
			if (Util.isName(playingInfo.genre)) {
				appendSeparatorIfEmpty(sb);
				sb.append(playingInfo.genre);
			}
		}
		item.setInfo(sb.toString());
		// Notifies the adapter so the changed row is redrawn.
		listAdapter.notifyDataSetChanged();
	}

	private void appendSeparatorIfEmpty(StringBuilder sb) {
		// The separator is added only after existing text, so the result never starts with " - ".
		if (sb.length() > 0) {
			sb.append(" - ");
		}
	}
}
