/*
 * Tests drive the app through AppDriver against a freshly started server, after logging in and
 * launching, and check the timetable end to end. The timetable settings screen writes its choices
 * to the app's preferences under the keys startcount, dayN, dayNfromhour, dayNfromminute,
 * dayNuntilhour and dayNuntilminute. The app's repeating alarm, and TimetableReceiver.startIfDue
 * called directly with fixed dates, start ExerciseActivity only on checked days within the window.
 * They start it at most startcount times a day, counted in currentdaystartcount. Each test needs
 * setUp's order: startServer, then login, then launch, and tearDown closes the driver.
 */
package com.solnerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The timetable, the time of a day and the automatic starts. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

	AppDriver app = new AppDriver();

	@Before
	public void setUp() throws Exception {
		app.startServer();
		app.login("4");
		app.launch();
	}

	@After
	public void tearDown() {
		app.close();
	}

	/**
	 * Position and count coincide: selecting position 3 stores startcount 3. The settle lets the
	 * selection listener write the preference before the caller reads it.
	 */
	void selectStartcount(int position) throws Exception {
		((Spinner) app.top().findViewById(R.id.startcount)).setSelection(position);
		app.settle();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void timetableSavesStartCountDaysAndTheTimeOfADay() throws Exception {
		app.menu(R.id.menu_settingstimetable);
		// With the start count still at its initial value the day checkboxes are disabled; after
		// going back to 0 they are disabled again.
		assertFalse(app.top().findViewById(R.id.day2).isEnabled());
		selectStartcount(3);
		assertEquals(3, app.prefs().getInt("startcount", 0));
		// Monday is day2 because the keys follow Calendar.DAY_OF_WEEK, where Sunday is 1.
		app.click("Montag");
		assertTrue(app.prefs().getBoolean("day2", false));
		// A newly checked day shows the window 16:00 - 20:00 before any time is set.
		app.assertShows("[3 ▼]\n  An diesen Tagen\n  [x] Montag\n  16:00 - 20:00\n  [ ] Dienstag\n");
		app.click("16:00 - 20:00");
		assertEquals("Montag", app.top().getTitle());
		app.assertShows("Von\n  [16:00]\n  Bis\n  [20:00]\n");
		((TimePicker) app.top().findViewById(R.id.timefrom)).setCurrentHour(8);
		((TimePicker) app.top().findViewById(R.id.timefrom)).setCurrentMinute(30);
		((TimePicker) app.top().findViewById(R.id.timeuntil)).setCurrentHour(12);
		((TimePicker) app.top().findViewById(R.id.timeuntil)).setCurrentMinute(15);
		app.click("Fertig");
		assertTrue(app.top() instanceof SettingsTimetableActivity);
		app.assertShows("[x] Montag\n  08:30 - 12:15\n");
		assertEquals(8, app.prefs().getInt("day2fromhour", 0));
		assertEquals(15, app.prefs().getInt("day2untilminute", 0));
		selectStartcount(0);
		assertEquals(0, app.prefs().getInt("startcount", -1));
		assertFalse(((CheckBox) app.top().findViewById(R.id.day2)).isEnabled());
		app.click("Fertig");
		assertTrue(app.top() instanceof ExerciseActivity);
	}

	@Test
	public void theAppsAlarmStartsExercisesAsTheTimetableSays() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Launching has already scheduled the repeating alarm, so its PendingIntent can be fired
		// by hand below.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// Uses today's key and a window of 00:00 to 23:59, so the first start is due whatever the
		// clock says.
		String today = "day" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		app.prefs().edit().putInt("startcount", 1).putBoolean(today, true).putInt(today + "fromhour", 0)
				.putInt(today + "fromminute", 0).putInt(today + "untilhour", 23).putInt(today + "untilminute", 59).commit();
		alarm.operation.send();
		app.settle();
		// Launch plus one started ExerciseActivity gives 2. The next firing adds nothing because
		// the count of 1 for today is used up.
		assertEquals(2, app.stack.size());
		assertTrue(app.top() instanceof ExerciseActivity);
		assertEquals(1, app.prefs().getInt("currentdaystartcount", 0));
		alarm.operation.send();
		app.settle();
		assertEquals(2, app.stack.size());
		// The reset menu item clears today's count, so the next firing starts a third screen; the
		// maxout item blocks any further start.
		app.menu(R.id.menu_resetcurrentdaystartcount);
		alarm.operation.send();
		app.settle();
		assertEquals(3, app.stack.size());
		app.menu(R.id.menu_maxoutresetcurrentdaystartcount);
		alarm.operation.send();
		app.settle();
		assertEquals(3, app.stack.size());

		// getNextScheduledAlarm removes the alarm from the shadow, unlike peek. This lets the boot
		// broadcast be checked for scheduling it again.
		alarms.getNextScheduledAlarm();
		assertNull(alarms.peekNextScheduledAlarm());
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
		app.settle();
		assertNotNull(alarms.peekNextScheduledAlarm());
	}

	boolean startsAt(int day, int hour, int minute) {
		Application context = RuntimeEnvironment.getApplication();
		// Calls the receiver with a fixed date instead of waiting for the alarm.
		// getNextStartedActivity consumes the recorded intent, so each call sees only its own
		// start.
		new TimetableReceiver().startIfDue(context, new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, minute));
		Intent started = shadowOf(context).getNextStartedActivity();
		return started != null && started.getComponent().getClassName().equals(ExerciseActivity.class.getName());
	}

	@Test
	public void startsOnlyOnCheckedDaysWithinTheWindowSpreadOverIt() {
		// 14 and 21 December 2026 are Mondays (day2), the 15th a Tuesday
		app.prefs().edit().putInt("startcount", 2).putBoolean("day2", true).putInt("day2fromhour", 16).putInt("day2fromminute", 0)
				.putInt("day2untilhour", 20).putInt("day2untilminute", 0).commit();
		// With 2 starts over 16:00-20:00 the asserts expect starts at 16:00 and 18:00, two hours
		// apart. There is none at 15:59 or 17:59, and none at 19:00 once both are used.
		assertFalse(startsAt(14, 15, 59));
		assertTrue(startsAt(14, 16, 0));
		assertFalse(startsAt(14, 17, 59));
		assertTrue(startsAt(14, 18, 0));
		assertFalse(startsAt(14, 19, 0));
		assertEquals(2, app.prefs().getInt("currentdaystartcount", 0));
		// The unchecked Tuesday starts nothing, and the day's count reads 0 again.
		assertFalse(startsAt(15, 17, 0));
		assertEquals(0, app.prefs().getInt("currentdaystartcount", -1));
		// 20:01 lies past the window, but 20:00 still starts, so the end minute counts as inside.
		assertFalse(startsAt(21, 20, 1));
		assertTrue(startsAt(21, 20, 0));
	}
}
