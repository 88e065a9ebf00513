/*
 * Robolectric tests that drive the app's list screens against the Device returned by
 * StandIns.freshDevice. A typical test opens the main screen, starts a screen the way its menu
 * does, and then checks rows, titles, started intents and the device's queue and state. Results
 * arrive asynchronously, so checks poll through StandIns.await and rowsOnceThere instead of
 * asserting once. A new device is made before each test, and the main screen is stopped after it.
 * Settings are written to the default shared preferences before the screen that reads them is
 * opened.
 */
package de.selvolia.android.rokucontrol;

import static de.selvolia.android.rokucontrol.StandIns.contextItem;
import static de.selvolia.android.rokucontrol.StandIns.open;
import static de.selvolia.android.rokucontrol.StandIns.rows;
import static de.selvolia.android.rokucontrol.StandIns.started;
import static de.selvolia.android.rokucontrol.StandIns.startedBy;
import static de.selvolia.android.rokucontrol.StandIns.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;

/** Browsing, searching and playing from the device's library, each screen opened as the app does. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * The device library's songs in the order the unfiltered song list (browse type 24) shows
	 * them. This is also the whole queue expected after play_queue.
	 */
	private static final List<String> ALL_SONGS = Arrays.asList("Blue Train", "Moment's Notice", "Naima", "So What",
			"Blue in Green", "Paint It Black", "Angie", "Come Together", "Something", "Air on the G String",
			"Clair de Lune", "Aerodynamic");
	/**
	 * Gives the long-list test a place for its own library file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Device device;
	/**
	 * Holds only the latest main screen. tearDown stops and destroys it, so tests that call
	 * fromMain more than once stop the previous one themselves.
	 */
	private ActivityController<RemoteControl> main;

	@Before
	public void setUp() throws Exception {
		// A new device per test, so the queue, the active server and the power state start the
		// same in every test.
		device = StandIns.freshDevice();
	}

	@After
	public void tearDown() {
		if (main != null) {
			main.stop().destroy();
		}
	}

	/** The main screen, connected and paused behind the screen it opens. */
	private Intent fromMain(int menuId) {
		main = StandIns.mainScreen();
		// This is the intent the main screen starts for menuId. Callers open it themselves or
		// retarget it, as songs() does.
		Intent intent = startedBy(main.get(), menuId);
		main.pause();
		return intent;
	}

	/**
	 * Booleans are stored as booleans. Every other value is cast to String, so any other type
	 * throws. commit writes synchronously, so a screen opened next sees the value.
	 */
	private static void setting(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, (String) value);
		}
		e.commit();
	}

	/**
	 * Polls until exactly count rows are shown and none of them reads "null", then returns a fresh
	 * read of the rows.
	 */
	private static List<String> rowsOnceThere(ListActivity screen, int count) {
		StandIns.await(count + " rows", () -> {
			List<String> rows = rows(screen);
			return rows.size() == count && !rows.contains("null");
		});
		return rows(screen);
	}

	/** Opens the screen that a tap on a row starts. */
	private static <T extends Activity> T tapOpen(ListActivity screen, int position) throws Exception {
		// The caller's variable fixes T, so the screen comes back already typed as the class the
		// tap started.
		tap(screen, position);
		return open(started(screen));
	}

	/**
	 * Turns each Browse row, which is an Intent, into "ShortClassName:type". The dot is removed
	 * from the short class name, and the type comes from CAT_TYPE, then BROWSE_TYPE, then 0.
	 * Example: a Categories intent with CAT_TYPE 401 gives "Categories:401", and a Songs intent
	 * with BROWSE_TYPE 24 gives "Songs:24".
	 */
	private static List<String> targets(Browse browse) {
		List<String> targets = new ArrayList<>();
		for (int i = 0; i < browse.getListAdapter().getCount(); i++) {
			Intent intent = (Intent) browse.getListAdapter().getItem(i);
			targets.add(intent.getComponent().getShortClassName().replace(".", "") + ":"
					+ intent.getIntExtra("de.selvolia.android.rokucontrol.CAT_TYPE",
							intent.getIntExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", 0)));
		}
		return targets;
	}

	/**
	 * With the device's first server active, the menu offers playlists, four category types, all
	 * songs and the folder view. A category row passes the active server along as MUSIC_SERVER.
	 */
	@Test
	public void browseMenuFollowsTheServer() throws Exception {
		Browse browse = open(fromMain(R.id.menu_browse));
		assertEquals(Arrays.asList("Playlists:0", "Categories:401", "Categories:405", "Categories:402", "Categories:403",
				"Songs:24", "Container:0"), targets(browse));
		tap(browse, 1);
		MusicServer server = started(browse).getParcelableExtra("de.selvolia.android.rokucontrol.MUSIC_SERVER");
		assertEquals("Media Library", server.getName());
	}

	/**
	 * selectServer(1) makes "Internet Radio" active, and its menu offers favorites (21), top
	 * stations (22) and two category types instead.
	 */
	@Test
	public void browseMenuOfARadioServer() throws Exception {
		device.selectServer(1);
		Browse browse = open(fromMain(R.id.menu_browse));
		assertEquals(Arrays.asList("Songs:21", "Songs:22", "Categories:403", "Categories:404"), targets(browse));
	}

	/**
	 * A MusicServer built here, not reported by the device, gets only the all-songs row.
	 */
	@Test
	public void browseMenuFallsBackToAll() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Browse.class).putExtra(
				"de.selvolia.android.rokucontrol.MUSIC_SERVER", new MusicServer("Bare", MusicModuleLink.ServerType.upnp));
		assertEquals(Arrays.asList("Songs:24"), targets(open(intent)));
	}

	/**
	 * Row 1 opens the artists. Tapping Miles Davis (row 4) opens Songs titled with the artist, and
	 * playing from there finishes each screen back to Browse in turn.
	 */
	@Test
	public void categoriesListAndOpenTheirSongs() throws Exception {
		Browse browse = open(fromMain(R.id.menu_browse));
		tap(browse, 1);
		Intent toArtists = started(browse);
		Categories artists = open(toArtists);
		assertEquals(Arrays.asList("Berlin Philharmonic", "Claude Debussy", "Daft Punk", "John Coltrane", "Miles Davis",
				"The Beatles", "The Rolling Stones"), rowsOnceThere(artists, 7));
		// The sections are the distinct first letters: seven artists give six sections, because
		// The Beatles and The Rolling Stones share T.
		assertEquals(Arrays.asList("B", "C", "D", "J", "M", "T"),
				Arrays.asList(((SectionIndexer) artists.getListAdapter()).getSections()));
		tap(artists, 4);
		Intent toSongs = started(artists);
		Songs songs = open(toSongs);
		assertEquals("Miles Davis", songs.getTitle().toString());
		assertEquals(Arrays.asList("So What", "Blue in Green"), rowsOnceThere(songs, 2));
		// Playing from there closes the browse screens behind it.
		tap(songs, 1);
		assertTrue(songs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(songs).getResultCode());
		// receiveResult delivers the RESULT_OK that Songs set, just as a real return would. Each
		// screen that gets it finishes, and the next one is checked the same way.
		shadowOf(artists).receiveResult(toSongs, Activity.RESULT_OK, null);
		assertTrue(artists.isFinishing());
		shadowOf(browse).receiveResult(toArtists, Activity.RESULT_OK, null);
		assertTrue(browse.isFinishing());
	}

	/**
	 * With ignoreThe, "The Beatles" sorts first as if it were "Beatles", ahead of "Berlin
	 * Philharmonic". The two drill-down settings send artists and composers (row 2) to
	 * AlbumsOfArtist and genres (row 4) to ArtistsOfGenre.
	 */
	@Test
	public void categoriesFollowTheDrillDownSettings() throws Exception {
		setting("list_albums_of_artist", true);
		setting("list_artists_of_genre", true);
		setting("browse_sort", "ignoreThe");
		Browse browse = open(fromMain(R.id.menu_browse));
		Categories artists = tapOpen(browse, 1);
		assertEquals("The Beatles", rowsOnceThere(artists, 7).get(0));
		tap(artists, 0);
		assertEquals(AlbumsOfArtist.class.getName(), started(artists).getComponent().getClassName());
		Categories composers = tapOpen(browse, 2);
		rowsOnceThere(composers, 10);
		tap(composers, 0);
		assertEquals(AlbumsOfArtist.class.getName(), started(composers).getComponent().getClassName());
		Categories genres = tapOpen(browse, 4);
		assertEquals(Arrays.asList("Classical", "Electronic", "Jazz", "Rock"), rowsOnceThere(genres, 4));
		tap(genres, 2);
		assertEquals(ArtistsOfGenre.class.getName(), started(genres).getComponent().getClassName());
	}

	/**
	 * On the radio server the genres are at row 2 and the locations at row 3. A genre opens its
	 * stations in Songs even with list_artists_of_genre on.
	 */
	@Test
	public void radioGenresOpenTheirStations() throws Exception {
		setting("list_artists_of_genre", true);
		device.selectServer(1);
		Browse browse = open(fromMain(R.id.menu_browse));
		Categories genres = tapOpen(browse, 2);
		assertEquals(Arrays.asList("Classical", "Electronic", "Jazz", "Rock"), rowsOnceThere(genres, 4));
		Songs stations = tapOpen(genres, 2);
		assertEquals(Arrays.asList("Jazz FM", "Smooth Jazz Radio"), rowsOnceThere(stations, 2));
		Categories locations = tapOpen(browse, 3);
		assertEquals(Arrays.asList("Berlin", "London", "Vienna"), rowsOnceThere(locations, 3));
	}

	/**
	 * Each step narrows the filter. "All" under Jazz lists the genre's 5 songs, and the artist
	 * screen is titled "Jazz - John Coltrane" by joining the filter texts. There, "All" gives his
	 * 3 songs and the album row "Giant Steps" only "Naima".
	 */
	@Test
	public void artistsOfGenreAndAlbumsOfArtistNarrowTheFilter() throws Exception {
		setting("list_albums_of_artist", true);
		setting("list_artists_of_genre", true);
		Browse browse = open(fromMain(R.id.menu_browse));
		Categories genres = tapOpen(browse, 4);
		rowsOnceThere(genres, 4);
		ArtistsOfGenre jazz = tapOpen(genres, 2);
		assertEquals("Jazz", jazz.getTitle().toString());
		assertEquals(Arrays.asList("All", "John Coltrane", "Miles Davis"), rowsOnceThere(jazz, 3));
		Songs allJazz = tapOpen(jazz, 0);
		assertEquals(5, rowsOnceThere(allJazz, 5).size());
		AlbumsOfArtist coltrane = tapOpen(jazz, 1);
		assertEquals("Jazz - John Coltrane", coltrane.getTitle().toString());
		assertEquals(Arrays.asList("All", "Blue Train", "Giant Steps"), rowsOnceThere(coltrane, 3));
		assertEquals(Arrays.asList("Blue Train", "Moment's Notice", "Naima"), rowsOnceThere(tapOpen(coltrane, 0), 3));
		assertEquals(Arrays.asList("Naima"), rowsOnceThere(tapOpen(coltrane, 2), 1));
	}

	/**
	 * Opens Songs from the browse intent of a new main screen, with the given type and index.
	 * Every call replaces main, so the caller stops the previous one first.
	 */
	private Songs songs(int browseType, int index) throws Exception {
		Intent intent = fromMain(R.id.menu_browse).setClass(RuntimeEnvironment.getApplication(), Songs.class)
				.putExtra("de.selvolia.android.rokucontrol.BROWSE_TYPE", browseType)
				.putExtra("de.selvolia.android.rokucontrol.INDEX", index);
		return open(intent);
	}

	/**
	 * Type 24 lists every song and type 26 with index 1 lists the "Rock Classics" playlist.
	 * Favorites (21) and top stations (22) come only after switching to the radio server.
	 */
	@Test
	public void songsOfEachBrowseType() throws Exception {
		assertEquals(ALL_SONGS, rowsOnceThere(songs(24, 0), 12));
		main.stop().destroy();
		assertEquals(Arrays.asList("Paint It Black", "Come Together", "Angie", "Something"), rowsOnceThere(songs(26, 1), 4));
		main.stop().destroy();
		device.selectServer(1);
		Songs favorites = songs(21, 0);
		assertEquals(Arrays.asList("Jazz FM", "Radio Klassik"), rowsOnceThere(favorites, 2));
		main.stop().destroy();
		assertEquals(Arrays.asList("Jazz FM", "Classic Rock 24", "Radio Klassik"), rowsOnceThere(songs(22, 0), 3));
	}

	/**
	 * Once all 12 rows are in, the info loader fills row 0 with "John Coltrane - Blue Train".
	 */
	@Test
	public void songInfoFillsIn() throws Exception {
		Songs songs = songs(24, 0);
		rowsOnceThere(songs, 12);
		StandIns.await("song info", () -> {
			PartialResultListInfoItemAdapter.Item first = (PartialResultListInfoItemAdapter.Item) songs.getListAdapter().getItem(0);
			return "John Coltrane - Blue Train".equals(first.info);
		});
	}

	/**
	 * The queue carries over from step to step. play_queue_one on row 3 gives [So What]. Append on
	 * row 11 adds Aerodynamic. Insert on row 0 puts Blue Train after the playing song. Append all
	 * adds 12 more, making 15. play_queue on row 2 replaces the queue with ALL_SONGS and plays
	 * index 2.
	 */
	@Test
	public void songTouchSettingChoosesTheAction() throws Exception {
		setting("song_touch_behaviour", "play_queue_one");
		Songs songs = songs(24, 0);
		rowsOnceThere(songs, 12);
		tap(songs, 3);
		StandIns.await("one song played", () -> device.queueTitles().equals(Arrays.asList("So What")));
		assertTrue(songs.isFinishing());

		setting("song_touch_behaviour", "append_queue");
		// The tapped screen has finished, so each setting gets a new Songs built from the same
		// intent.
		songs = Robolectric.buildActivity(Songs.class, songs.getIntent()).setup().get();
		rowsOnceThere(songs, 12);
		tap(songs, 11);
		StandIns.await("appended", () -> device.queueTitles().equals(Arrays.asList("So What", "Aerodynamic")));

		setting("song_touch_behaviour", "insert_queue");
		songs = Robolectric.buildActivity(Songs.class, songs.getIntent()).setup().get();
		rowsOnceThere(songs, 12);
		tap(songs, 0);
		StandIns.await("inserted after the playing song",
				() -> device.queueTitles().equals(Arrays.asList("So What", "Blue Train", "Aerodynamic")));

		setting("song_touch_behaviour", "append_all_queue");
		songs = Robolectric.buildActivity(Songs.class, songs.getIntent()).setup().get();
		rowsOnceThere(songs, 12);
		tap(songs, 0);
		StandIns.await("all appended", () -> device.queueTitles().size() == 15);

		setting("song_touch_behaviour", "play_queue");
		songs = Robolectric.buildActivity(Songs.class, songs.getIntent()).setup().get();
		rowsOnceThere(songs, 12);
		tap(songs, 2);
		StandIns.await("the list played from there", () -> device.queueTitles().equals(ALL_SONGS) && device.getPlayingIndex() == 2);
	}

	/**
	 * Row 4 heads the menu with "Blue in Green", and remove-from-favorites stays hidden outside
	 * the favorites list. The queue steps mirror the tap test, but a menu action leaves the screen
	 * open.
	 */
	@Test
	public void songContextMenuRunsEachAction() throws Exception {
		Songs songs = songs(24, 0);
		rowsOnceThere(songs, 12);
		ContextMenuBuilder menu = new ContextMenuBuilder(songs);
		songs.onCreateContextMenu(menu, songs.getListView(), new AdapterView.AdapterContextMenuInfo(null, 4, 4));
		assertEquals("Blue in Green", menu.getHeaderTitle().toString());
		assertFalse(menu.findItem(R.id.menu_favorites_remove).isVisible());
		assertTrue(songs.onContextItemSelected(contextItem(R.id.menu_play_queue_one, 4)));
		StandIns.await("one played", () -> device.queueTitles().equals(Arrays.asList("Blue in Green")));
		songs.onContextItemSelected(contextItem(R.id.menu_append_queue, 5));
		StandIns.await("appended", () -> device.queueTitles().size() == 2);
		songs.onContextItemSelected(contextItem(R.id.menu_insert_queue, 6));
		StandIns.await("inserted", () -> device.queueTitles().get(1).equals("Angie"));
		songs.onContextItemSelected(contextItem(R.id.menu_append_all_queue, 0));
		StandIns.await("all appended", () -> device.queueTitles().size() == 15);
		songs.onContextItemSelected(contextItem(R.id.menu_play_queue, 7));
		StandIns.await("played from there", () -> device.queueTitles().equals(ALL_SONGS) && device.getPlayingIndex() == 7);
		assertFalse(songs.isFinishing());
	}

	/**
	 * Row 1, "Rock Classics", titles the Songs screen and lists the same four songs as type 26
	 * with index 1.
	 */
	@Test
	public void playlistsOpenTheirSongs() throws Exception {
		Browse browse = open(fromMain(R.id.menu_browse));
		Playlists playlists = tapOpen(browse, 0);
		assertEquals(Arrays.asList("Evening Jazz", "Rock Classics"), rowsOnceThere(playlists, 2));
		Songs songs = tapOpen(playlists, 1);
		assertEquals("Rock Classics", songs.getTitle().toString());
		assertEquals(Arrays.asList("Paint It Black", "Come Together", "Angie", "Something"), rowsOnceThere(songs, 4));
	}

	/**
	 * Entering a folder puts ".." at row 0 and going back up selects the folder that was left. At
	 * the top of "Jazz", row 1 is a folder, so appending it shows op_not_allowed_container,
	 * although onContextItemSelected still returns true.
	 */
	@Test
	public void containerEntersLeavesAndPlays() throws Exception {
		Browse browse = open(fromMain(R.id.menu_browse));
		Container folders = tapOpen(browse, 6);
		assertEquals("Media Library", folders.getTitle().toString());
		assertEquals(Arrays.asList("Jazz", "Rock", "Classical", "Electronic"), rowsOnceThere(folders, 4));
		tap(folders, 0);
		assertEquals(Arrays.asList("..", "John Coltrane", "Miles Davis"), rowsOnceThere(folders, 3));
		tap(folders, 2);
		StandIns.await("Miles Davis", () -> rows(folders).contains("So What"));
		assertEquals(Arrays.asList("..", "So What", "Blue in Green"), rows(folders));
		tap(folders, 0);
		StandIns.await("back up", () -> rows(folders).contains("John Coltrane"));
		// The folder that was opened is selected again.
		assertEquals(2, folders.getListView().getSelectedItemPosition());
		tap(folders, 2);
		StandIns.await("Miles Davis again", () -> rows(folders).contains("So What"));
		// A folder refuses the song actions.
		ShadowToast.reset();
		tap(folders, 0);
		StandIns.await("back up", () -> rows(folders).contains("John Coltrane"));
		assertTrue(folders.onContextItemSelected(contextItem(R.id.menu_append_queue, 1)));
		StandIns.await("refused", () -> folders.getString(R.string.op_not_allowed_container).equals(ShadowToast.getTextOfLatestToast()));
		tap(folders, 2);
		StandIns.await("Miles Davis", () -> rows(folders).contains("So What"));
		tap(folders, 2);
		// Tapping "Blue in Green" queues both songs of the folder, plays index 1 and finishes with
		// RESULT_OK.
		StandIns.await("song played", () -> device.queueTitles().equals(Arrays.asList("So What", "Blue in Green"))
				&& device.getPlayingIndex() == 1 && folders.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());

		// After a rotation, a tap below the ".." row still enters the folder it shows.
		ActivityController<Container> rotating = Robolectric.buildActivity(Container.class, folders.getIntent()).setup();
		StandIns.await("Miles Davis", () -> rows(rotating.get()).contains("So What"));
		tap(rotating.get(), 0);
		StandIns.await("back up", () -> rows(rotating.get()).contains("John Coltrane"));
		// recreate rebuilds the screen as a rotation does. Row 2 must still map to Miles Davis
		// after the ".." row has come back.
		Container rotated = rotating.recreate().get();
		tap(rotated, 2);
		StandIns.await("Miles Davis after rotation", () -> rows(rotated).contains("So What"));
	}

	/**
	 * newIntent delivers the ACTION_SEARCH query "blue". The query then shows up first among the
	 * recent suggestions, and a tap on row 1 plays it from a queue of the 4 results.
	 */
	@Test
	public void searchListsSavesAndPlays() throws Exception {
		Intent intent = fromMain(R.id.menu_search);
		ActivityController<Search> controller = Robolectric.buildActivity(Search.class, intent).setup();
		Search search = controller.get();
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "blue"));
		assertEquals(Arrays.asList("Blue Train", "Moment's Notice", "So What", "Blue in Green"), rowsOnceThere(search, 4));
		Uri suggestions = Uri.parse("content://de.selvolia.android.rokucontrol.SongSearchSuggestionProvider/suggestions");
		StandIns.await("the query saved", () -> {
			try (Cursor recent = search.getContentResolver().query(suggestions, null, null, null, null)) {
				return recent.moveToFirst() && "blue".equals(recent.getString(recent.getColumnIndex("query")));
			}
		});
		tap(search, 1);
		StandIns.await("played", () -> device.getPlayingIndex() == 1 && device.queueTitles().size() == 4);
		assertTrue(search.isFinishing());

		ShadowToast.reset();
		// A query with no matches shows empty_result.
		Search again = Robolectric.buildActivity(Search.class, intent).setup()
				.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such song")).get();
		StandIns.await("empty result", () -> again.getString(R.string.empty_result).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The checked row follows the device's playing index. Row 0 can't be removed. The repeat
	 * button cycles through one, all and none in that order. A tap plays and finishes, and
	 * clearing empties both the device queue and the adapter.
	 */
	@Test
	public void playingQueueShowsPlaysAndEdits() throws Exception {
		PlayingQueue queue = open(fromMain(R.id.menu_queue));
		assertEquals(Arrays.asList("Naima", "Blue in Green", "So What"), rowsOnceThere(queue, 3));
		ListView list = queue.getListView();
		StandIns.await("playing entry checked", () -> list.getCheckedItemPosition() == 0);
		queue.onContextItemSelected(contextItem(R.id.menu_playing_queue_item_play, 1));
		StandIns.await("checked follows the device", () -> device.getPlayingIndex() == 1 && list.getCheckedItemPosition() == 1);
		queue.onContextItemSelected(contextItem(R.id.menu_playing_queue_item_remove, 2));
		assertEquals(Arrays.asList("Naima", "Blue in Green"), rowsOnceThere(queue, 2));

		queue.findViewById(R.id.btn_shuffle).performClick();
		StandIns.await("shuffled", () -> "on".equals(device.getShuffle())
				&& "on".equals(((TextView) queue.findViewById(R.id.tv_shuffle)).getText().toString()));
		ContextMenuBuilder menu = new ContextMenuBuilder(queue);
		queue.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertFalse(menu.findItem(R.id.menu_playing_queue_item_remove).isEnabled());
		for (String mode : new String[] { "one", "all", "none" }) {
			queue.findViewById(R.id.btn_repeat).performClick();
			StandIns.await("repeat " + mode, () -> mode.equals(device.getRepeat())
					&& mode.equals(((TextView) queue.findViewById(R.id.tv_repeat)).getText().toString()));
		}
		tap(queue, 0);
		StandIns.await("tapped entry plays", () -> device.getPlayingIndex() == 0);
		assertTrue(queue.isFinishing());
		queue.onContextItemSelected(contextItem(R.id.menu_playing_queue_clear, 0));
		StandIns.await("cleared", () -> device.queueTitles().isEmpty() && queue.getListAdapter().isEmpty());

		// A device that closes the connection instead of answering still gives the mode a value.
		device.hangUpOn = "Repeat";
		// With hangUpOn "Repeat" the device drops the connection instead of answering repeat
		// requests, yet the repeat text still becomes "none".
		PlayingQueue hungUp = Robolectric.buildActivity(PlayingQueue.class, queue.getIntent()).setup().get();
		StandIns.await("repeat mode", () -> "none".equals(((TextView) hungUp.findViewById(R.id.tv_repeat)).getText().toString()));
	}

	/**
	 * A tap connects the chosen server and finishes. In standby the connect fails with
	 * error_server_connect filled with "GenericError", and the screen stays open.
	 */
	@Test
	public void serversSwitchTheActiveServer() throws Exception {
		Intent intent = fromMain(R.id.menu_servers);
		Servers servers = open(intent);
		assertEquals(Arrays.asList("Media Library", "Internet Radio"), rowsOnceThere(servers, 2));
		StandIns.await("active one checked", () -> servers.getListView().getCheckedItemPosition() == 0);
		tap(servers, 1);
		StandIns.await("connected", () -> "Internet Radio".equals(device.getActiveServerName()) && servers.isFinishing());

		RemoteControl.getMusicModuleLink().setPowerState(MusicModuleLink.PowerState.standby);
		StandIns.await("standby", () -> !device.isPowerOn());
		Servers again = open(intent);
		rowsOnceThere(again, 2);
		ShadowToast.reset();
		tap(again, 0);
		StandIns.await("refused", () -> again.getString(R.string.error_server_connect, "GenericError")
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void listsWaitForAConnectedServer() throws Exception {
		// selectServer(-1) leaves no active server. The main screen still connects to the device,
		// but Songs and Categories then report server_not_connected.
		device.selectServer(-1);
		main = Robolectric.buildActivity(RemoteControl.class).setup();
		StandIns.await("connected", () -> "Living Room".equals(((TextView) main.get().findViewById(R.id.txt_name)).getText().toString()));
		main.pause();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Songs.class);
		ShadowToast.reset();
		Songs songs = open(intent);
		StandIns.await("no server", () -> songs.getString(R.string.server_not_connected).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		Categories artists = open(intent.setClass(songs, Categories.class).putExtra("de.selvolia.android.rokucontrol.CAT_TYPE", 401));
		StandIns.await("no server", () -> artists.getString(R.string.server_not_connected).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * 150 songs, each with its own artist, all in one genre and one folder. The leading "All" or
	 * ".." row stays at index 0 and the pages keep their order, so "Artist 100" is at index 101.
	 */
	@Test
	public void longListsComeInPagesAfterTheirLeadingRow() throws Exception {
		Path library = folder.newFile("library.txt").toPath();
		List<String> lines = new ArrayList<>(Arrays.asList("server|Big Library|upnp"));
		for (int i = 0; i < 150; i++) {
			// %03d pads the numbers, so text order matches number order: "Song 099" comes before
			// "Song 100".
			lines.add(String.format("song|Song %03d|Artist %03d|Album|Pop|Composer|3:00|Big", i, i));
		}
		Files.write(library, lines);
		device = StandIns.freshDevice(library);
		setting("list_artists_of_genre", true);
		Browse browse = open(fromMain(R.id.menu_browse));
		Categories genres = tapOpen(browse, 4);
		rowsOnceThere(genres, 1);
		ArtistsOfGenre ofGenre = tapOpen(genres, 0);
		List<String> artists = rowsOnceThere(ofGenre, 151);
		assertTrue("the sections show only with fast scrolling", ofGenre.getListView().isFastScrollEnabled());
		assertArrayEquals(new String[] { "All", "Artist 000", "Artist 100", "Artist 149" },
				new String[] { artists.get(0), artists.get(1), artists.get(101), artists.get(150) });
		Container folders = tapOpen(browse, 6);
		rowsOnceThere(folders, 1);
		// The library has a single folder; entering it lists its 150 songs below "..".
		tap(folders, 0);
		List<String> songs = rowsOnceThere(folders, 151);
		assertArrayEquals(new String[] { "..", "Song 000", "Song 100", "Song 149" },
				new String[] { songs.get(0), songs.get(1), songs.get(101), songs.get(150) });
	}
}
