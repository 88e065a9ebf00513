/*
 * Runs when the sleep timer alarm fires and tries to put the player into standby. onCreate takes
 * wake and Wi-Fi locks and posts a notification. It then clears the stored shutdown time,
 * broadcasts that the timer started, and connects a new MusicModuleLink to the configured host.
 * The client callbacks drive the rest: a successful connect leads to a standby request, and a
 * successful standby stops the service. Any failure goes through retryConnect, which reconnects
 * until the retry limit is reached and then stops. onDestroy disconnects and halts the link,
 * removes the notification and releases the locks.
 */
package de.selvolia.android.rokucontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;

public class SleepTimerService extends Service {
	public static final String BROADCAST_SLEEP_TIMER_STARTED = "de.selvolia.android.rokucontrol.SleepTimerStarted";
	private static final String LOG_TAG = "rokucontrol.SleepTimerService";
	/**
	 * Also serves as the monitor object for the timed waits in sleep.
	 */
	private final IBinder binder = new Binder();
	private String host;
	private MusicModuleLink musicModuleLink;
	private SharedPreferences settings;
	private NotificationManager notificationManager;
	private int retryCount;
	private WakeLock wakeLock;
	private PowerManager pm;
	private WifiManager wifiManager;
	private WifiLock wifiLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate();
		
		acquireLocks();
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		showNotification();

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to "soundbridge" when no host is configured.
		host = settings.getString("host", "soundbridge");
		
		// Tell the preferences that the timer is turned off now
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(SleepTimer.KEY_SHUTDOWN_TIME, 0);
		editor.commit();

		// Sent with only the action name and no extras.
		postMessage(BROADCAST_SLEEP_TIMER_STARTED);

		retryCount = 0;
		musicModuleLink = new MusicModuleLink();
		musicModuleLink.setClient(musicClient);
		musicModuleLink.start();
		musicModuleLink.connect(host);
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
		musicModuleLink.disconnect();
		musicModuleLink.halt();
		
		notificationManager.cancel(R.string.timer_notification);
		
		releaseLocks();
	}

	private void acquireLocks() {
		pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "de.selvolia.rokucontrol.WAKE_LOCK");
		// Not reference-counted, so the single release in releaseLocks undoes this acquire.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// No Wi-Fi lock is taken when an emulator is detected, which is why releaseLocks checks
		// for null.
		if (! RemoteControl.isEmulatorPresent(this)) {
			wifiLock = wifiManager.createWifiLock("de.selvolia.rokucontrol.WIFI_LOCK");
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}		
	}
	
	private void releaseLocks() {
		wakeLock.release();
		if (wifiLock != null)
			wifiLock.release();
	}
	
	private void showNotification() {
		CharSequence text = getText(R.string.timer_notification);

		Notification notification = new Notification(R.drawable.stat_timer, text, System.currentTimeMillis()); 

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, RemoteControl.class), 0);

        notification.setLatestEventInfo(this, getText(R.string.timer_notification_label),
                       text, contentIntent);

        // The string resource id doubles as the notification id; onDestroy cancels with the same
        // id.
        notificationManager.notify(R.string.timer_notification, notification);
    }

	private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {
		@Override
		public void onError(int transactionId, Exception e, String message) {
			retryConnect();
			
		}

		@Override
		public void onMusicModuleConnectResult(boolean bSuccess) {
			if (bSuccess) {
				// Blocks the thread delivering this callback for about one second before
				// requesting standby.
				sleep(1);
				musicModuleLink.setPowerState(MusicModuleLink.PowerState.standby);
			}
			else {
				retryConnect();
			}
		}

		@Override
		public void onSetPowerState(boolean bSuccess) {
			if (bSuccess) {
				Log.d(LOG_TAG, "SoundBridge turned off successfully!");
				SleepTimerService.this.stopSelf();
			} else {
				retryConnect();
			}
		}

	};

	private void postMessage(String name) {
		Intent intent = new Intent(name);
		this.sendBroadcast(intent);
	}

	private void retryConnect() {
		retryCount++;
		// The counter is incremented before the check, so the 11th failure gives up. Up to 10
		// reconnects follow the first connect, each after roughly 11 seconds of waiting.
		if (retryCount > 10) {
			Log.d(LOG_TAG, "Unable to turn off SoundBridge after " + retryCount + " retries - giving up");
			SleepTimerService.this.stopSelf();
		}
		else {
			sleep(1);
			musicModuleLink.disconnect();
			sleep(10);
			musicModuleLink.connect(host);
		}		
	}
	
	private void sleep(int seconds) {
		long endTime = System.currentTimeMillis() + seconds * 1000; 
		// Loops because wait can return before the deadline; the remaining time is recomputed on
		// each pass. Swallowed exceptions, including interrupts, also keep it waiting until
		// endTime.
		while (System.currentTimeMillis() < endTime) {
			synchronized (binder) {
				try {
					binder.wait(endTime - System.currentTimeMillis());
				} catch (Exception e) {
				}
			}
		}	
	}
			
}
