package com.solnerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import server.ServerStandIn;

/**
 * Uses the app as a person does, under Robolectric: starts the manifest's launcher activity, starts
 * each activity that the app starts, hands results back when one finishes, taps views and menu
 * items, and tells what the screen shows.
 */
public class AppDriver {

	final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	final List<IntentForResult> requests = new ArrayList<IntentForResult>();
	/** intents for other apps (browser, installer) */
	public final List<Intent> outside = new ArrayList<Intent>();
	/** every toast so far */
	public final List<String> toasts = new ArrayList<String>();
	String news = "";
	ServerStandIn server;
	/** the app's AsyncTasks run one after another on a thread of their own, as on a device */
	final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	final AtomicInteger running = new AtomicInteger();
	Thread held;

	/** A server stand-in of its own on a free port of this machine, for the tests. */
	public ServerStandIn startServer() throws Exception {
		server = new ServerStandIn(0, new File("stubs/server/data.xml"));
		System.setProperty("solnerex.server", "http://localhost:" + server.port() + "/client/");
		return server;
	}

	public SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	}

	/** The stand-in's registered user in Prefs, with these lessons chosen. */
	public void login(String lessons) {
		prefs().edit().putString("username", "anna@lingoapp.example").putString("password", "geheim").putString("lessons", lessons).commit();
	}

	public void close() {
		if (server != null) {
			server.stop();
		}
	}

	public interface Action {
		void run() throws Exception;
	}

	/** Does what the user does while the stand-in can't answer for two seconds; fails if the app waits for it. */
	public void withServerHeld(Action action) throws Exception {
		final CountDownLatch holding = new CountDownLatch(1);
		held = new Thread(() -> {
			synchronized (server) {
				holding.countDown();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
		});
		held.start();
		holding.await();
		action.run();
		org.junit.Assert.assertTrue("the UI thread waited for the server", held.isAlive());
		held.join();
		settle();
	}

	boolean working() {
		return running.get() > 0 && (held == null || !held.isAlive());
	}

	public Activity launch() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solnerex.app");
		start(intent);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	void start(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		stack.add(Robolectric.buildActivity(cls, intent));
		stack.get(stack.size() - 1).setup();
	}

	/** Lets the app run until nothing more happens: answers arrive, started activities open, finished ones close. */
	public void settle() throws Exception {
		while (!stack.isEmpty()) {
			while (working()) {
				Thread.sleep(5);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (working()) {
				continue;
			}
			Activity a = top();
			IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			if (next != null) {
				shadowOf(a).getNextStartedActivity();
				if (next.intent.getComponent() != null) {
					requests.add(next);
					start(next.intent);
				} else {
					outside.add(next.intent);
					news += "→ " + next.intent.getAction() + " " + next.intent.getData() + "\n";
				}
				continue;
			}
			if (!a.isFinishing()) {
				break;
			}
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			done.pause().stop().destroy();
			if (stack.isEmpty()) {
				break;
			}
			IntentForResult request = requests.remove(requests.size() - 1);
			if (request.requestCode >= 0) {
				shadowOf(top()).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			stack.get(stack.size() - 1).resume();
		}
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (int i = toasts.size(); i < shown.size(); i++) {
			String text = ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text");
			toasts.add(text);
			news += "Toast: " + text + "\n";
		}
	}

	public void menu(int itemId) throws Exception {
		shadowOf(top()).clickMenuItem(itemId);
		settle();
	}

	/** Taps the visible view that shows the text; in a list, its row. */
	public void click(String text) throws Exception {
		View v = find(text);
		View row = v;
		while (!v.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		if (!v.isClickable() && row.getParent() instanceof ListView) {
			ListView list = (ListView) row.getParent();
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		settle();
	}

	public void click(int id) throws Exception {
		top().findViewById(id).performClick();
		settle();
	}

	public void back() throws Exception {
		top().onBackPressed();
		settle();
	}

	public void type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
	}

	/** Types into the gap of the screen with this number (from 1); a "\n" is the Enter key. */
	public void typeGap(int n, String text) throws Exception {
		visible(EditText.class).get(n - 1).getText().append(text);
		settle();
	}

	public View find(String text) {
		for (TextView v : visible(TextView.class)) {
			if (v.getText().toString().equals(text)) {
				return v;
			}
		}
		throw new AssertionError("nothing shows \"" + text + "\":\n" + screen());
	}

	public <T extends View> List<T> visible(Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(top().findViewById(android.R.id.content), type, found);
		return found;
	}

	@SuppressWarnings("unchecked")
	<T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (!v.isShown()) {
			return;
		}
		if (type.isInstance(v)) {
			found.add((T) v);
		}
		if (v instanceof ViewGroup && !(v instanceof TimePicker) && !(v instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	/** Fails unless the screen shows the text (see screen()). */
	public void assertShows(String text) {
		String screen = screen();
		org.junit.Assert.assertTrue(screen, screen.contains(text));
	}

	/** What the screen shows: the title, the visible views, toasts and intents for other apps since the last look. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (top() == null) {
			sb.append("(die App ist geschlossen)\n");
		} else {
			sb.append("== ").append(top().getClass().getSimpleName()).append(": ").append(top().getTitle()).append('\n');
			for (View v : visible(View.class)) {
				String line = describe(v);
				if (line != null && !line.trim().isEmpty()) {
					sb.append("  ").append(line.replace("\n", "\n  ")).append('\n');
				}
			}
		}
		sb.append(news);
		news = "";
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	String describe(View v) {
		if (v instanceof TimePicker) {
			return String.format("[%02d:%02d]", ((TimePicker) v).getCurrentHour(), ((TimePicker) v).getCurrentMinute());
		}
		if (v instanceof Spinner) {
			return "[" + ((AdapterView<?>) v).getSelectedItem() + " ▼]";
		}
		if (v instanceof CheckBox) {
			return (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) v).getText();
		}
		if (v instanceof EditText) {
			return "[" + ((EditText) v).getText() + "___]";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			Drawable d = ((ImageView) v).getDrawable();
			int res = shadowOf(d).getCreatedFromResId();
			if (res > 0) {
				return "[Bild " + v.getResources().getResourceEntryName(res) + "]";
			}
			return "[Bild " + ((BitmapDrawable) d).getBitmap().getWidth() + "x" + ((BitmapDrawable) d).getBitmap().getHeight() + "]";
		}
		return null;
	}
}
