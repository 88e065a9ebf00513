/*
 * Opens each of the eighteen listed activities in turn through Robolectric's full setup, with a
 * device started by StandIns so screens that connect find it. Every intent carries an empty
 * MusicServer and an empty BrowseFilter list; a screen that throws while starting fails the test.
 */
package de.selvolia.android.rokucontrol;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the manifest opens with the resources it names. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyScreenOpens() throws Exception {
		StandIns.freshDevice();
		Class<?>[] screens = { RemoteControl.class, About.class, Browse.class, Categories.class,
				ArtistsOfGenre.class, AlbumsOfArtist.class, Songs.class, Playlists.class, Container.class,
				Search.class, PlayingQueue.class, Presets.class, EditPreset.class, Servers.class,
				SleepTimer.class, Scanner.class, LastFMLogin.class, PreferencesFromXml.class };
		for (Class<?> screen : screens) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
					.putExtra("de.selvolia.android.rokucontrol.MUSIC_SERVER", new MusicServer())
					.putParcelableArrayListExtra("de.selvolia.android.rokucontrol.BROWSE_FILTER", new java.util.ArrayList<BrowseFilter>());
			// buildActivity needs a Class of Activity, and every listed class is one.
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
			assertNotNull(screen.getSimpleName(), a.getWindow().getDecorView());
		}
	}
}
