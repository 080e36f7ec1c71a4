package com.solnerex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Starts the app by itself as the timetable says: woken by a repeating alarm (set by
 * SolnerexApplication, and again after boot), it starts ExerciseActivity on a checked day within
 * the day's time window, at most startcount times a day, spread over the window.
 */
public class TimetableReceiver extends BroadcastReceiver {

	/**
	 * Set the repeating alarm that wakes this receiver.
	 *
	 * @param context the context
	 */
	public static void setAlarm(Context context) {
		Intent intent = new Intent(context, TimetableReceiver.class);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			setAlarm(context);
		} else {
			startIfDue(context, Calendar.getInstance());
		}
	}

	/**
	 * Start the exercises if the timetable wants a start now.
	 *
	 * @param context the context
	 * @param now the current time
	 */
	public void startIfDue(Context context, Calendar now) {
		SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// A new day starts with no starts counted
		String today = now.get(Calendar.YEAR) + "-" + now.get(Calendar.DAY_OF_YEAR);
		if (!today.equals(settings.getString("currentday", ""))) {
			editor.putString("currentday", today);
			editor.putInt("currentdaystartcount", 0);
			editor.commit();
		}

		// day1 is Sunday, as Calendar counts
		String day = "day" + now.get(Calendar.DAY_OF_WEEK);
		int startcount = settings.getInt("startcount", 0);
		int currentdaystartcount = settings.getInt("currentdaystartcount", 0);
		if (!settings.getBoolean(day, false) || currentdaystartcount >= startcount) {
			return;
		}

		int from = settings.getInt(day + "fromhour", 16) * 60 + settings.getInt(day + "fromminute", 0);
		int until = settings.getInt(day + "untilhour", 20) * 60 + settings.getInt(day + "untilminute", 0);
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// The starts are spread over the window: start n (from 0) is due at from + n * window / startcount
		if (minute < from || minute > until || minute < from + currentdaystartcount * (until - from) / startcount) {
			return;
		}

		editor.putInt("currentdaystartcount", currentdaystartcount + 1);
		editor.commit();

		Intent intent = new Intent(context, ExerciseActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
