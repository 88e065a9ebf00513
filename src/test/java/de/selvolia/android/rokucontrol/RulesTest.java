/*
 * Exercises LastFMLink, MusicModuleLink, Util, Session, Station, Status and LimitInputStream
 * through their callers, against a local LastFm service and device that StandIns starts fresh.
 * Each Last.fm test builds a link with startLink and records the client's callback arguments in
 * the shared result reference. awaitStatus then idles the main looper until a callback has
 * arrived. A test that makes a second call must clear result first, or awaitStatus returns the
 * earlier answer at once. tearDown halts any link a test started.
 */
package de.selvolia.android.rokucontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.selvolia.android.rokucontrol.lastfm.Session;
import de.selvolia.android.rokucontrol.lastfm.Station;
import de.selvolia.android.rokucontrol.lastfm.Status;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import standin.Device;
import standin.LastFm;

/** The rules that the jobs rest on in the classes the build added, reached through their callers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Default preferences of the Robolectric application; the link stores its session data here,
	 * so tests read it back after authenticating.
	 */
	private SharedPreferences settings;
	/**
	 * Kept so tests can read lastParams, the parameters of the latest request this service
	 * received.
	 */
	private LastFm lastFm;
	private LastFMLink link;
	/**
	 * Arguments of the latest client callback: only the status after authenticate, status and
	 * station after tune; null until one arrives.
	 */
	private final AtomicReference<Object[]> result = new AtomicReference<>();

	@Before
	public void setUp() throws Exception {
		// freshLastFm closes the service of the test before, so each test starts with just the
		// account alice with password secret.
		lastFm = StandIns.freshLastFm();
		settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Tests of Util or LimitInputStream alone never start a link, so link stays null.
		if (link != null) {
			link.halt();
		}
	}

	/**
	 * A null redirect keeps the URL the link builds; any other value replaces the target of every
	 * request, which lets tests reach the local server's error paths.
	 */
	private void startLink(String redirect) {
		link = new LastFMLink(settings) {
			@Override
			public HttpURLConnection openConnection(String spec) throws IOException {
				return super.openConnection(redirect == null ? spec : redirect);
			}
		};
		link.setClient(new LastFMLink.Client() {
			@Override
			public void onAuthenticateResult(Status status) {
				result.set(new Object[] { status });
			}

			@Override
			public void onTuneResult(Status status, Station station) {
				result.set(new Object[] { status, station });
			}
		});
		link.start();
	}

	private Status awaitStatus() {
		// StandIns.await idles the main looper between checks and fails after 15 s.
		StandIns.await("Last.fm answer", () -> result.get() != null);
		// Index 0 holds the Status for both kinds of callback.
		return (Status) result.get()[0];
	}

	@Test
	public void elapsedAndTotalTimeFromTheDevicesTimeStrings() throws Exception {
		Device device = StandIns.freshDevice();
		MusicModuleLink musicLink = new MusicModuleLink();
		AtomicReference<MusicModuleLink.PlayingInfo> info = new AtomicReference<>();
		musicLink.setClient(new MusicModuleLink.Client() {
			@Override
			public void onGetNowPlayingInfoResult(MusicModuleLink.PlayingInfo playingInfo) {
				info.set(playingInfo);
			}
		});
		musicLink.start();
		try {
			musicLink.connect(StandIns.DEVICE_ADDRESS);
			// With 200 s elapsed, the time reads 0:03:20 (200 = 3*60+20); the song's 4:21 gives
			// totalTime 4*60+21 = 261.
			device.setElapsed(200);
			musicLink.getNowPlayingInfo();
			StandIns.await("now playing", () -> info.get() != null);
			assertEquals(261, info.get().totalTime);
			// Playback may advance a second or two before the answer is read, hence 0:03:2x rather
			// than exactly 0:03:20.
			assertTrue(info.get().time, info.get().time.matches("0:03:2\\d / 0:04:21"));
			assertEquals(200, info.get().elapsedTime, 2);
		} finally {
			musicLink.halt();
		}
		// m:ss gives 3*60+41 = 221, h:mm:ss gives 3600+2*60+5 = 3725; a non-digit or null yields 0
		// instead of throwing.
		assertEquals(221, Util.parseTimeString("3:41"));
		assertEquals(3725, Util.parseTimeString("1:02:05"));
		assertEquals(0, Util.parseTimeString("3:4x"));
		assertEquals(0, Util.parseTimeString(null));
	}

	@Test
	public void tokenAndSignatureOfASignedCall() throws Exception {
		startLink(null);
		link.authenticate("alice", "secret");
		assertTrue(awaitStatus().isOk());
		Map<String, String> sent = lastFm.lastParams;
		// The auth token is md5(user + md5(password)), recomputed here independently of the link.
		assertEquals(Util.md5("alice" + Util.md5("secret")), sent.get("authToken"));
		// The secret is a private field of LastFMLink, so it is read by reflection to recompute
		// the signature.
		Field secretField = LastFMLink.class.getDeclaredField("secret");
		secretField.setAccessible(true);
		StringBuilder signed = new StringBuilder();
		// Signature rule: parameters sorted by name, api_sig and format left out, each name
		// followed by its value, then the secret, all hashed with MD5. For example {method=m,
		// api_key=k} signs "api_keykmethodm" plus the secret.
		for (Map.Entry<String, String> p : new TreeMap<>(sent).entrySet()) {
			if (!p.getKey().equals("api_sig") && !p.getKey().equals("format")) {
				signed.append(p.getKey()).append(p.getValue());
			}
		}
		assertEquals(Util.md5(signed.append(secretField.get(link)).toString()), sent.get("api_sig"));
		// Pins Util.md5 to a fixed lowercase hex digest, so the checks above can't pass with the
		// same wrong hash on both sides.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));
	}

	@Test
	public void sessionFromGoodAndBrokenJson() throws Exception {
		startLink(null);
		link.authenticate("alice", "secret");
		awaitStatus();
		assertEquals("alice", settings.getString("lastfm_user", null));
		// A successful authenticate stores the user name and a session key of 32 characters.
		assertEquals(32, settings.getString("lastfm_sessionkey", "").length());
		try {
			// A session object without its key makes inflate throw JSONException.
			new Session().inflate(new JSONObject("{\"session\":{\"name\":\"alice\"}}"));
			fail("a session without a key");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void stationFromGoodAndBrokenJson() throws Exception {
		startLink(null);
		link.authenticate("alice", "secret");
		awaitStatus();
		// Cleared so awaitStatus waits for the tune answer instead of returning the authenticate
		// one.
		result.set(null);
		link.tune("lastfm://globaltags/jazz");
		assertTrue(awaitStatus().isOk());
		assertEquals("lastfm://globaltags/jazz", ((Station) result.get()[1]).getName());
		try {
			// A body holding only an error field yields no Station; inflate throws.
			new Station().inflate(new JSONObject("{\"error\":6}"));
			fail("no station");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void statusOfAServiceError() {
		startLink(null);
		// Wrong password: the service's error 4 comes back as code and message in Status, and no
		// session flag is stored.
		link.authenticate("alice", "wrong");
		Status status = awaitStatus();
		assertFalse(status.isOk());
		assertEquals(4, status.getErrorCode());
		assertTrue(status.getErrorMessage().startsWith("Authentication Failed"));
		assertFalse(settings.getBoolean("lastfm_has_session", false));
	}

	@Test
	public void statusOfAnHttpError() {
		// A path the local server doesn't serve: the HTTP reason phrase becomes the error message
		// and toString carries the 404.
		startLink("http://127.0.0.1:" + StandIns.LASTFM_PORT + "/missing/");
		link.authenticate("alice", "secret");
		Status status = awaitStatus();
		assertFalse(status.isOk());
		assertEquals("Not Found", status.getErrorMessage());
		assertTrue(status.toString().contains("httpErrorCode=404"));
	}

	@Test
	public void statusOfAnAnswerThatIsNoJson() {
		// A PNG body fails JSON parsing; the link reports this as a failed Status rather than
		// throwing.
		startLink("http://127.0.0.1:" + StandIns.LASTFM_PORT + "/images/cover.png");
		link.authenticate("alice", "secret");
		Status status = awaitStatus();
		assertFalse(status.isOk());
		assertTrue(status.getErrorMessage(), status.getErrorMessage().startsWith("Error parsing JSON response"));
	}

	@Test
	public void limitInputStreamEndsAfterItsLimit() throws Exception {
		// 300 bytes behind a limit of 100: a 250-byte read returns 100, then both read forms
		// report end of stream although 200 bytes remain in the source.
		InputStream in = new LimitInputStream(new ByteArrayInputStream(new byte[300]), 100);
		byte[] buffer = new byte[250];
		assertEquals(100, in.read(buffer, 0, 250));
		assertEquals(-1, in.read(buffer, 0, 250));
		assertEquals(-1, in.read());
	}
}
