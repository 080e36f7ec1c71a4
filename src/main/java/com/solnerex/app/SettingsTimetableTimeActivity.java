/*
 * Lets the user set the start and end time of one weekday's window. The window is read from and
 * written to the "Preferences" store under keys built from the day number, and TimetableReceiver
 * reads the same keys with the same defaults. onCreate loads the stored times into two 24-hour
 * pickers. save writes all four values, then finishes with RESULT_OK.
 */
package com.solnerex.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

/**
 * Edits the time window of one day of the timetable.
 */
public class SettingsTimetableTimeActivity extends BaseActivity {

	// day of the week, 1 = Sunday (as in Calendar)
	int day = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingstimetabletime);

		// The day number becomes the key prefix, so day 3 gives "day3fromhour". TimetableReceiver
		// builds its keys from Calendar.DAY_OF_WEEK, so callers must count the same way, with 1 as
		// Sunday.
		day = getIntent().getIntExtra("com.solnerex.app.DAY", 1);
		String heading = getIntent().getStringExtra("com.solnerex.app.TIMETABLEHEADING");
		if (heading != null) {
			setTitle(heading);
		}

		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);

		TimePicker timefrom = (TimePicker) findViewById(R.id.timefrom);
		timefrom.setIs24HourView(true);
		// The defaults here (16:00) and below (20:00) match the ones in TimetableReceiver, so a
		// day that was never saved shows the window the receiver would apply.
		timefrom.setCurrentHour(settings.getInt("day" + day + "fromhour", 16));
		timefrom.setCurrentMinute(settings.getInt("day" + day + "fromminute", 0));

		TimePicker timeuntil = (TimePicker) findViewById(R.id.timeuntil);
		timeuntil.setIs24HourView(true);
		timeuntil.setCurrentHour(settings.getInt("day" + day + "untilhour", 20));
		timeuntil.setCurrentMinute(settings.getInt("day" + day + "untilminute", 0));
	}

	/**
	 * Save the times of the day and go back to the timetable.
	 *
	 * @param view the view
	 */
	public void save(View view) {
		TimePicker timefrom = (TimePicker) findViewById(R.id.timefrom);
		TimePicker timeuntil = (TimePicker) findViewById(R.id.timeuntil);

		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("day" + day + "fromhour", timefrom.getCurrentHour());
		editor.putInt("day" + day + "fromminute", timefrom.getCurrentMinute());
		editor.putInt("day" + day + "untilhour", timeuntil.getCurrentHour());
		editor.putInt("day" + day + "untilminute", timeuntil.getCurrentMinute());
		// commit stores the values before setResult and finish, so the caller reads the new times
		// once it gets the result.
		editor.commit();

		setResult(RESULT_OK);
		finish();
	}
}
