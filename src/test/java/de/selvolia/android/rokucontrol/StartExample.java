package de.selvolia.android.rokucontrol;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the music player stand-in of stubs/, opens RemoteControl as the launcher does
 * and prints what the main screen shows once it is connected. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		StandIns.freshDevice();
		ActivityController<RemoteControl> controller = Robolectric.buildActivity(RemoteControl.class).setup();
		RemoteControl screen = controller.get();
		StandIns.await("the main screen connected", () -> text(screen, R.id.txt_time).contains("/")
				&& !text(screen, R.id.txt_active_server).isEmpty());
		System.out.println("---- main screen ----");
		System.out.println("Device:         " + text(screen, R.id.txt_name));
		System.out.println("Transport:      " + text(screen, R.id.txt_transport_state));
		System.out.println("Now playing:    " + text(screen, R.id.txt_now_playing).replace("\n", " | "));
		System.out.println("Time:           " + text(screen, R.id.txt_time));
		System.out.println("Volume:         " + text(screen, R.id.txt_volume));
		System.out.println("Active server:  " + text(screen, R.id.txt_active_server));
		System.out.println("---------------------");
		controller.pause().stop().destroy();
	}

	private static String text(RemoteControl screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
