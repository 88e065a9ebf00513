/*
 * Lets the user pick a clock time at which SleepTimerService is started, or cancel a pending run.
 * The shutdown time stored in the default preferences decides which layout appears: non-zero shows
 * the cancel screen, zero shows the picker. Starting sets a wake-up alarm for the service's
 * PendingIntent and saves the alarm time. Cancelling builds an equal PendingIntent to remove the
 * alarm and writes zero back. The service also writes zero when it runs, so the next visit offers
 * a new timer.
 */
package de.selvolia.android.rokucontrol;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class SleepTimer extends Activity {
	/**
	 * Holds the scheduled time in epoch milliseconds; 0 means no timer is pending.
	 */
	public static final String KEY_SHUTDOWN_TIME = "shutdownTime";
	
	private TextView tvTimerOff; 
	private TimePicker timePicker;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long shutDownTime = prefs.getLong(KEY_SHUTDOWN_TIME, 0);
		// 0 is the no-timer marker written by cancelTimer and by the service when it starts.
		if (shutDownTime > 0)
			setContentCancelTimer(shutDownTime);
		else
			setContentCreateTimer();
	}

	private void setContentCreateTimer() {
		setContentView(R.layout.sleep_timer);
		tvTimerOff = (TextView)findViewById(R.id.tv_timer_off);

		Button btnStart = (Button)findViewById(R.id.btn_start);
		btnStart.setOnClickListener(btnStartListener);
		Button btnCancel = (Button)findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(btnCancelListener);

		// Get default time
		Calendar shutdownTime = Calendar.getInstance();
		// Defaults to 30 minutes from now; for example 23:45 becomes 00:15. The picker keeps only
		// hour and minute, and getShutdownTime later moves that time to the next day.
		shutdownTime.add(Calendar.MINUTE, 30);
		int hour = shutdownTime.get(Calendar.HOUR_OF_DAY);
		int minute = shutdownTime.get(Calendar.MINUTE);

		// Set the time picker
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// The listener is attached after the picker is preset, so the first text has to be set
		// here explicitly.
		updateDisplay(getShutdownTime(hour, minute));
		timePicker.setOnTimeChangedListener(timePickerChangedListener);
	}

	private void setContentCancelTimer(final long time) {
		setContentView(R.layout.sleep_timer_cancel);
		tvTimerOff = (TextView)findViewById(R.id.tv_timer_off);

		tvTimerOff.setText(String.format(Locale.US,
				getString(R.string.timer_already_running), 
				DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_TIME)));

		Button btnOk = (Button)findViewById(R.id.btn_ok);
		// OK only closes the screen and leaves the timer running; the Cancel button removes it.
		btnOk.setOnClickListener(btnCancelListener);
		Button btnCancel = (Button)findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(btnCancelTimerListener);
	}

	private View.OnClickListener btnStartListener = new Button.OnClickListener() {
		public void onClick(View v) {
			startTimer();
		}
	};

	private View.OnClickListener btnCancelListener = new Button.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener btnCancelTimerListener = new Button.OnClickListener() {
		public void onClick(View v) {
			cancelTimer();
		}
	};

	private void startTimer() {
		// schedule the shutdown service
		Intent intent = new Intent(this, SleepTimerService.class); 
		// Uses request code 0 and the same service intent as cancelTimer, so both produce matching
		// PendingIntents and cancel can find this alarm.
		PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);

		// Recomputed at click time, so a chosen time that has passed since it was picked moves to
		// tomorrow.
		Calendar shutdownTime = getShutdownTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP fires at a wall-clock time and wakes the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP, shutdownTime.getTimeInMillis(), sender);

		// Save the shutdown time
		SharedPreferences.Editor editor = prefs.edit();
		// Saved so that onCreate can show the cancel screen on the next visit.
		editor.putLong(KEY_SHUTDOWN_TIME, shutdownTime.getTimeInMillis());
		editor.commit();		
		
		// Display a confirmation message
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(Locale.US,
				getString(R.string.timer_started), 
				DateUtils.formatDateTime(this, shutdownTime.getTimeInMillis(), 
						DateUtils.FORMAT_SHOW_TIME)))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						SleepTimer.this.finish();
					}
				});
		builder.show();
	}

	private void cancelTimer() {
		// cancel any pending shutdown commands
		Intent intent = new Intent(this, SleepTimerService.class); 
		// Must equal the PendingIntent built in startTimer, or am.cancel would leave the alarm in
		// place.
		PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		
		// Reset shutdown time
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_SHUTDOWN_TIME, 0);
		editor.commit();

		Toast.makeText(this, R.string.timer_was_cancelled, Toast.LENGTH_LONG).show();
		finish();
	}

	private void updateDisplay(Calendar shutdownTime) {
		// show the text:
		long diff = shutdownTime.getTimeInMillis() - System.currentTimeMillis();
		// The total minutes are rounded first, then split into hours and minutes: 95.6 minutes
		// gives 1 hour and 36 minutes.
		long minutes = Math.round(diff / 60000.0);
		int h = (int) (minutes / 60);
		int m = (int) (minutes % 60);
		StringBuilder sb = new StringBuilder();
		// The hours part is left out when zero; for example 45 minutes shows just "45 minutes".
		if (h != 0)
			sb.append(h).append(" hours and ");
		sb.append(m).append(" minutes");
		tvTimerOff.setText(String.format(getString(R.string.timer_turn_off_in), sb.toString()));
	}

	private TimePicker.OnTimeChangedListener timePickerChangedListener = 
		new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			Calendar shutdownTime = getShutdownTime(hourOfDay, minute);
			updateDisplay(shutdownTime);
		}
	};

	private Calendar getShutdownTime(int hourOfDay, int minute) {
		// schedule it for the next time the clock will read 'h:m'
		// (later today or tomorrow, whichever comes first)
		Calendar shutdownTime = Calendar.getInstance();
		shutdownTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		shutdownTime.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are kept from now; at 10:20:40, choosing 22:05 gives 22:05:40
		// today. Choosing 09:00 at 10:20 lies in the past, so 24 hours are added and the result is
		// 09:00 tomorrow.
		if (shutdownTime.getTimeInMillis() < System.currentTimeMillis())
			shutdownTime.add(Calendar.HOUR_OF_DAY, 24);
		return shutdownTime;
	}
}
