/*
 * Runs in the background to report tracks played on the music module to LastFMLink. A Timer keeps
 * reconnecting to the module, and each successful connect asks for now-playing info.
 * onGetNowPlayingInfoResult either starts tracking a new track and sends a now-playing update,
 * first fetching the duration if it is unknown, or scrobbles the same track once it has played
 * long enough. connectTransactionId and scrobbleTransactionId are guarded by the service monitor
 * and keep at most one connect and one scrobble outstanding; results and matching errors clear
 * them. A partial wake lock and a Wi-Fi lock are held for the service's whole life, and the last
 * scrobbled track id is persisted so a restart does not submit it again.
 */
package de.selvolia.android.rokucontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import de.selvolia.android.rokucontrol.lastfm.ScrobbleResult;
import de.selvolia.android.rokucontrol.lastfm.Status;
import de.selvolia.android.rokucontrol.lastfm.Track;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ScrobbleService extends Service {

    private static final String LOG_TAG = "rokucontrol.ScrobbleService";
    private static final String LAST_SCROBBLED_TRACK_ID = "last_scrobbled_track_id";
    
    
    
    
    /**
     * Timer job that starts a connect only when none is outstanding and a host is set. It keeps
     * the returned id so onError can match and clear it, letting a later tick retry.
     */
    class RefreshStateTask extends TimerTask {
        public RefreshStateTask() {
            synchronized (ScrobbleService.this) {
                // Clears any pending connect id so the first tick is free to connect.
                connectTransactionId = 0;
            }
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "timer.run");
            
            synchronized (ScrobbleService.this) {
                if (connectTransactionId == 0 && !TextUtils.isEmpty(host)) {
                    connectTransactionId = musicModuleLink.connect(host);
                }
            }
        }
    }

    /**
     * A plain Binder exposes no methods; binding only ties the service's life to the client.
     */
    private final IBinder binder = new Binder();

    private SharedPreferences settings;
    private String host;

    private PowerManager pm;
    private PowerManager.WakeLock wakeLock;
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;

    private NotificationManager notificationManager;
    private MusicModuleLink musicModuleLink;
    private LastFMLink lastFMLink;
    private Timer timer;

    private int connectTransactionId;
    private int scrobbleTransactionId;
    private int lastScrobbledTrackId;

    private MusicModuleLink.PlayingInfo nowPlayingInfo;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    protected void setScrobbled() {
        // Uses nowPlayingInfo.hashCode() as the track id and persists it, so isScrobbled stays
        // true for this track across service restarts.
        lastScrobbledTrackId = nowPlayingInfo.hashCode();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(LAST_SCROBBLED_TRACK_ID, lastScrobbledTrackId);
        editor.commit();

        Log.d(LOG_TAG, "setScrobbled id = " + lastScrobbledTrackId);
    }

    protected boolean isScrobbled() {
        // Before any scrobble has been stored, the compared id is the preference default 0.
        int trackId = nowPlayingInfo.hashCode();
        return lastScrobbledTrackId == trackId;
    }
    
    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate();

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The host is the preference the Scanner screen writes; RefreshStateTask skips connecting
        // while it is empty.
        host = settings.getString("host", "soundbridge");

        acquireLocks();
        
        nowPlayingInfo = new MusicModuleLink.PlayingInfo();
        lastScrobbledTrackId = settings.getInt(LAST_SCROBBLED_TRACK_ID, 0);

        // Display a notification about us starting.  We put an icon in the status bar.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showNotification(getText(R.string.scrobble_notification));

        musicModuleLink = new MusicModuleLink();
        musicModuleLink.setClient(musicClient);
        musicModuleLink.start();

        lastFMLink = new LastFMLink(settings);
        lastFMLink.setClient(lastFMClient);
        lastFMLink.start();

        // Connects at once rather than waiting 5 s for the first timer tick; after that the timer
        // repeats every 20 s.
        musicModuleLink.connect(host);
        timer = new Timer();
        timer.schedule(new RefreshStateTask(), 5000, 20000);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();

        // The timer is cancelled first so no tick reconnects after the disconnect. The link
        // threads are then halted and the notification is removed by the id showNotification uses.
        timer.cancel(); 
        musicModuleLink.disconnect();
        musicModuleLink.halt();
        lastFMLink.halt();
        notificationManager.cancel(R.string.scrobble_notification);
        releaseLocks();
    }

    private void acquireLocks() {
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "de.selvolia.android.rokucontrol.ScrobbleService.WAKE_LOCK");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        
        // No Wi-Fi lock is taken on the emulator, which leaves wifiLock null; releaseLocks checks
        // for that.
        if (!RemoteControl.isEmulatorPresent(this)) {
            wifiLock = wifiManager.createWifiLock("de.selvolia.android.rokucontrol.ScrobbleService.WIFI_LOCK");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
	}
    
    private void releaseLocks() {
        wakeLock.release();
        if (wifiLock != null)
            wifiLock.release();
	}

    private boolean hasArtistAndTitle(MusicModuleLink.PlayingInfo info) {
        // A null info, or an empty artist or title, gives false, and such results are ignored.
        return info != null && 
            !TextUtils.isEmpty(info.artist) && 
            !TextUtils.isEmpty(info.title);
    }
    
    private MusicModuleLink.Client musicClient = new MusicModuleLink.Client() {

        @Override
        public void onError(int transactionId, Exception e, String message) {
            Log.e(LOG_TAG, "MusicModuleLink: " + e.toString());
            synchronized (ScrobbleService.this) {
                // Only the matching connect is cleared, so that the timer can start a new one;
                // errors from other requests leave a pending connect alone.
                if (transactionId == connectTransactionId)
                    connectTransactionId = 0;
            }
            
            // On I/O errors the link is disconnected so the next connect starts fresh.
            if (e instanceof IOException) {
                musicModuleLink.disconnect();
            }
        }

        @Override
        public void onMusicModuleConnectResult(boolean bSuccess) {
            synchronized (ScrobbleService.this) {
                // Clearing the id on every connect result lets the next tick reconnect, and so
                // now-playing info is polled about every 20 s.
                connectTransactionId = 0;
            }
            
            if (bSuccess) {
                musicModuleLink.getNowPlayingInfo();
            }
        }
        
        @Override
        public void onGetNowPlayingInfoResult(final MusicModuleLink.PlayingInfo info) {

            synchronized (ScrobbleService.this) {
                if (!hasArtistAndTitle(info)) {
                    return;
                }
                
                // While a scrobble is outstanding, results are ignored, so one track is never
                // submitted twice in parallel.
                if (scrobbleTransactionId != 0)
                    return;
            }
            
            // Only a repeated report of the same track can lead to a scrobble; a different track
            // replaces nowPlayingInfo and starts the check over.
            if (info.equals(nowPlayingInfo)) {
                if (!isScrobbled()) {
                    // Times are in seconds: the track must have run more than half its known
                    // length (when that length is over 30), or more than 4 minutes. Example:
                    // totalTime 200 and elapsedTime 101 passes because 101 > 100; with totalTime 0
                    // it waits until elapsedTime exceeds 240.
                    if ((nowPlayingInfo.totalTime > 30 && info.elapsedTime > nowPlayingInfo.totalTime / 2) ||
                        info.elapsedTime > 4 * 60) {
                        
                        // Start time in Unix seconds is now minus elapsed; at now 1,000,000 and
                        // elapsedTime 101 it is 999,899. The stored id blocks further scrobbles
                        // until a result or matching error clears it. Both arrive under the link's
                        // lock, so holding it here stores the id before either can clear it.
                        int trackStartTime = (int) (System.currentTimeMillis() / 1000L) - info.elapsedTime;
                        synchronized (lastFMLink) {
                            scrobbleTransactionId = lastFMLink.scrobble(nowPlayingInfo, trackStartTime);
                        }
                    }
                }
            }
            else {
                nowPlayingInfo = info;
                // A length of 0 is treated as unknown. getTrackInfo fetches it, and
                // onGetTrackInfoResult fills it in before sending the now-playing update.
                if (nowPlayingInfo.totalTime == 0) {
                    lastFMLink.getTrackInfo(info, true);
                }
                else {
                    lastFMLink.updateNowPlaying(info);
                }
            }
        }
    };
    
    private LastFMLink.Client lastFMClient = new LastFMLink.Client() {
        @Override
        public void onError(int transactionId, Exception e) {
            super.onError(transactionId, e);
            synchronized (ScrobbleService.this) {
                // Only the outstanding scrobble is cleared; failures of now-playing or track-info
                // requests leave it untouched.
                if (transactionId == scrobbleTransactionId)
                    scrobbleTransactionId = 0;
            }
        }

        @Override
        public void onScrobbleResult(Status status, ScrobbleResult result) {
            if (status.isOk()) {
                showNotification(getString(R.string.notification_scrobbled, result.getTrack()));
                // Marks the track as done so later polls of the same track do not submit it again.
                setScrobbled();
            }
            else {
                showNotification(getString(R.string.notification_scrobble_error, status.getErrorMessage()));
                // on error codes 11 and 16 the track stays unscrobbled and is tried again
                if (status.getErrorCode() != 11 &&
                    status.getErrorCode() != 16) {
                    setScrobbled();
                }
            }
            
            synchronized (ScrobbleService.this) {
                // Cleared after every result, success or not, so a track left unscrobbled can be
                // tried on a later poll.
                scrobbleTransactionId = 0;
            }
        }
        
        @Override
        public void onGetTrackInfoResult(Status status, Track track) {
            if (status.isOk()) {
                // The duration is filled in only if it is still unknown, so the half-length rule
                // can apply. If the request fails, the update is still sent with length 0.
                if (nowPlayingInfo.totalTime == 0) {
                    nowPlayingInfo.totalTime = track.getDuration();
                }
            }
            lastFMLink.updateNowPlaying(nowPlayingInfo);
        }
    };

    private void showNotification(CharSequence text) {
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.stat_scrobble, text, System.currentTimeMillis());

        // Tapping the notification opens a user page built from the "lastfm_user" preference,
        // which defaults to empty. Every call reuses the same notification id, so each one
        // replaces the previous text.
        Uri lastFMUri = Uri.parse(getString(R.string.last_fm_user_url, settings.getString("lastfm_user", "")));
        PendingIntent contentIntent = PendingIntent.getActivity(ScrobbleService.this, 0, new Intent(Intent.ACTION_VIEW, lastFMUri), 0);
        notification.setLatestEventInfo(ScrobbleService.this, getText(R.string.scrobble_notification), text, contentIntent);

        // Send the notification.
        // We use a string id because it is a unique number.  We use it later to cancel.
        notificationManager.notify(R.string.scrobble_notification, notification);
    }

}
