package com.solnerex.app;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what each screen shows (not part of the test
 * run; the README tells how to start it). The steps, split by ";", are what the user does:
 *   menu:ID          an item of the options menu, e.g. menu:menu_settings
 *   click:TEXT       tap the view that shows TEXT (a button, a link, a row of a list)
 *   type:ID=TEXT     type into a field, e.g. type:username=anna@lingoapp.example
 *   gap:N=TEXT       type into the N-th gap of an exercise; \n is the Enter key
 *   check:N          tap the N-th checkbox of the screen
 *   time:ID=HH:MM    set a time picker
 *   select:ID=N      choose the N-th entry (from 0) of a spinner
 *   back             the back key
 *   alarm            the system fires the app's repeating alarm (the timetable's automatic start)
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("deprecation")
	public void run() throws Exception {
		AppDriver app = new AppDriver();
		System.out.println("Server: " + System.getProperty("solnerex.server"));
		app.launch();
		System.out.print(app.screen());
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			String[] s = step.trim().split(":", 2);
			String arg = s.length > 1 ? s[1] : "";
			String[] kv = arg.split("=", 2);
			switch (s[0]) {
			case "menu": app.menu(id(arg)); break;
			case "click": app.click(arg); break;
			case "type": app.type(id(kv[0]), kv[1]); break;
			case "gap": app.typeGap(Integer.parseInt(kv[0]), kv[1].replace("\\n", "\n")); break;
			case "check": app.visible(CheckBox.class).get(Integer.parseInt(arg) - 1).performClick(); app.settle(); break;
			case "time":
				android.widget.TimePicker picker = (android.widget.TimePicker) app.top().findViewById(id(kv[0]));
				picker.setCurrentHour(Integer.parseInt(kv[1].split(":")[0]));
				picker.setCurrentMinute(Integer.parseInt(kv[1].split(":")[1]));
				break;
			case "select": ((android.widget.Spinner) app.top().findViewById(id(kv[0]))).setSelection(Integer.parseInt(kv[1])); app.settle(); break;
			case "back": app.back(); break;
			case "alarm":
				android.app.AlarmManager alarms = (android.app.AlarmManager) app.top().getSystemService(android.content.Context.ALARM_SERVICE);
				org.robolectric.Shadows.shadowOf(alarms).peekNextScheduledAlarm().operation.send();
				app.settle();
				break;
			default: throw new IllegalArgumentException("unknown step " + step);
			}
			System.out.print(app.screen());
		}
	}

	static int id(String name) {
		return org.robolectric.RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.solnerex.app");
	}
}
