/*
 * Shows the names of one category (albums, artists, composers, genres or locations), chosen by an
 * int extra, as fetched through the shared MusicModuleLink. onCreate registers the client and asks
 * for the connected server. On success, listCategories sends the request that matches catType.
 * Each result callback posts to callbackHandler, which feeds the adapter chunk by chunk and keeps
 * the progress spinner on until remainingCount reaches zero. Tapping a name opens AlbumsOfArtist,
 * ArtistsOfGenre or Songs with a BrowseFilter list. An OK result from that child finishes this
 * activity with OK as well. On a configuration change the loaded names are retained and reused
 * instead of being requested again.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * List of song categories
 */
public class Categories extends ListActivity {

	private static final String LOG_TAG = "rokucontrol.Categories";

	/**
	 * The value is one of the CAT_* constants. A missing extra yields 0, which matches no case, so
	 * listCategories sends nothing and filterType returns null.
	 */
	public static final String KEY_CAT_TYPE = "de.selvolia.android.rokucontrol.CAT_TYPE";

	public static final int CAT_ARTISTS = 401;
	public static final int CAT_ALBUMS = 402;
	public static final int CAT_GENRES = 403;
	public static final int CAT_LOCATIONS = 404;
	public static final int CAT_COMPOSERS = 405;

	/**
	 * Request code for every child list started here. onActivityResult passes on only OK results
	 * that carry this code.
	 */
	private static final int RC_SONGS = 200;

	private PartialResultListSectionAdapter listAdapter;

	private SharedPreferences settings;

	private MusicModuleLink musicModuleLink;

	private MusicServer musicServer;

	private int catType;

	/**
	 * Not used for listing here; it is only forwarded to Songs in the fallback branch of
	 * onListItemClick.
	 */
	private int browseType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.list);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		SettingsHelper settingsHelper = new SettingsHelper(settings);

		listAdapter = new PartialResultListSectionAdapter(this, settingsHelper.getBrowseListSort());
		setListAdapter(listAdapter);
		Intent intent = getIntent();
		catType = intent.getIntExtra(KEY_CAT_TYPE, 0);
		browseType = intent.getIntExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 0);
		// The genre branch of onListItemClick calls getType on this value, so callers must supply
		// the server extra.
		musicServer = getIntent().getParcelableExtra(Browse.KEY_MUSIC_SERVER);

		String title = intent.getStringExtra("de.selvolia.android.rokucontrol.TITLE");
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}

		musicModuleLink = RemoteControl.getMusicModuleLink();
		// The client is registered before any request is sent, so the answers to
		// getConnectedServer and the list calls reach this screen's callbacks.
		musicModuleLink.setClient(musicClient);

		// Check if instance state was retained
		List<String> items = (List<String>) getLastNonConfigurationInstance();
		// A retained list means the data is already loaded, so no server round trip happens and
		// the spinner is turned off at once.
		if (items != null) {
			listAdapter.addAll(items);
			setProgressBarIndeterminateVisibility(false);
		} else {
			setProgressBarIndeterminateVisibility(true);
			musicModuleLink.getConnectedServer();
		}

	}

	/**
	 * Preserves state on configuration changes
	 * 
	 * @return List items
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The returned list comes back through getLastNonConfigurationInstance in the next
		// onCreate.
		return listAdapter.getAll();
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int pos, long id) {
		String category = (String) getListAdapter().getItem(pos);
		if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onListItemClick: category = " + category);

		Intent intent;
		ArrayList<BrowseFilter> browseFilter = new ArrayList<BrowseFilter>();
		// Check if we should list albums of artist or artists of genre
		if ((CAT_ARTISTS == catType) && settings.getBoolean("list_albums_of_artist", false)) {
			intent = new Intent(this, AlbumsOfArtist.class);
			// Create new search query with the current category
			browseFilter.add(new BrowseFilter(BrowseFilter.Type.Artist, category));
			intent.putParcelableArrayListExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER", browseFilter);
			intent.putExtra(Browse.KEY_MUSIC_SERVER, musicServer);
			startActivityForResult(intent, RC_SONGS);
		} else if ((CAT_COMPOSERS == catType) && settings.getBoolean("list_albums_of_artist", false)) {
			intent = new Intent(this, AlbumsOfArtist.class);
			// Create new search query with the current category
			browseFilter.add(new BrowseFilter(BrowseFilter.Type.Composer, category));
			intent.putParcelableArrayListExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER", browseFilter);
			intent.putExtra(Browse.KEY_MUSIC_SERVER, musicServer);
			startActivityForResult(intent, RC_SONGS);
		} else if ((CAT_GENRES == catType) && settings.getBoolean("list_artists_of_genre", false)
				&& !MusicModuleLink.ServerType.radio.equals(musicServer.getType())) {
			intent = new Intent(this, ArtistsOfGenre.class);
			// Create new search query with the current category
			browseFilter.add(new BrowseFilter(BrowseFilter.Type.Genre, category));
			intent.putParcelableArrayListExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER", browseFilter);
			intent.putExtra(Browse.KEY_MUSIC_SERVER, musicServer);
			startActivityForResult(intent, RC_SONGS);
		} else {
			intent = new Intent(this, Songs.class);
			// When filterType returns null, an empty filter list is still passed to Songs.
			BrowseFilter.Type filterType = filterType();
			if (filterType != null) {
				browseFilter.add(new BrowseFilter(filterType, category));
			}
			intent.putParcelableArrayListExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER", browseFilter);
			intent.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", browseType);
			intent.putExtra(Browse.KEY_MUSIC_SERVER, musicServer);
			startActivityForResult(intent, RC_SONGS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets a finished child close the whole chain back to the caller in one step.
		if ((requestCode == RC_SONGS) && (resultCode == Activity.RESULT_OK)) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Maps catType to the filter type Songs needs; unknown values give null.
	 */
	private BrowseFilter.Type filterType() {
		BrowseFilter.Type type;

		switch (catType) {
			case CAT_ALBUMS:
				type = BrowseFilter.Type.Album;
				break;
			case CAT_ARTISTS:
				type = BrowseFilter.Type.Artist;
				break;
			case CAT_COMPOSERS:
				type = BrowseFilter.Type.Composer;
				break;
			case CAT_GENRES:
				type = BrowseFilter.Type.Genre;
				break;
			case CAT_LOCATIONS:
				type = BrowseFilter.Type.Location;
				break;
			default:
				type = null;
		}
		return type;
	}

	/**
	 * An unknown catType sends no request, so the spinner that onCreate turned on stays visible.
	 */
	private void listCategories() {
		switch (catType) {
			case CAT_ALBUMS:
				musicModuleLink.listAlbums();
				break;
			case CAT_ARTISTS:
				musicModuleLink.listArtists();
				break;
			case CAT_COMPOSERS:
				musicModuleLink.listComposers();
				break;
			case CAT_GENRES:
				musicModuleLink.listGenres();
				break;
			case CAT_LOCATIONS:
				musicModuleLink.listLocations();
				break;
		}
	}

	/**
	 * Runs on callbackHandler. Each chunk sets the total size and appends its names. Example:
	 * total 250, first chunk of 100 with 150 remaining keeps the spinner on. The last chunk with 0
	 * remaining hides it. A total of 0 also shows the empty-result toast.
	 */
	private void postResult(final List<String> result, final int totalCount, final int remainingCount) {
		callbackHandler.post(new Runnable() {
			public void run() {
				listAdapter.setResultSize(totalCount);
				listAdapter.addAll(result);
				if (totalCount == 0) {
					Toast.makeText(Categories.this, R.string.empty_result, Toast.LENGTH_LONG).show();
				}
				setProgressBarIndeterminateVisibility(remainingCount > 0);
			}
		});
	}

	/**
	 * Stops the spinner and shows the text; used for connection failures and server errors.
	 */
	private void postMessage(final String message) {
		callbackHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				Toast.makeText(Categories.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	final Handler callbackHandler = new Handler();

	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {

		@Override
		public void onGetConnectedServerResult(boolean bSuccess) {
			// Listing can only start once the server connection is confirmed; otherwise the user
			// is told instead.
			if (bSuccess) {
				listCategories();
			} else {
				postMessage(getString(R.string.server_not_connected));
			}
		}

		@Override
		public void onListAlbumsResult(List<String> albumList, int totalCount, int remainingCount) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onListAlbumsResult");
			postResult(albumList, totalCount, remainingCount);
		}

		@Override
		public void onListArtistsResult(List<String> artistList, int totalCount, int remainingCount) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onListArtistsResult");
			postResult(artistList, totalCount, remainingCount);
		}

		@Override
		public void onListComposersResult(List<String> composerList, int totalCount, int remainingCount) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onListComposersResult");
			postResult(composerList, totalCount, remainingCount);
		}

		@Override
		public void onListGenresResult(List<String> genreList, int totalCount, int remainingCount) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onListGenresResult");
			postResult(genreList, totalCount, remainingCount);
		}

		@Override
		public void onListLocationsResult(List<String> locationList, int totalCount, int remainingCount) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onListLocationsResult");
			postResult(locationList, totalCount, remainingCount);
		}

		// The transaction id and exception are ignored; only the message text is shown.
		@Override
		public void onError(int transactionId, Exception exception, final String message) {
			postMessage(message);
		}

	};

}
