/*
 * These tests check the screens reached from the options menu. Each test starts logged in with
 * lesson 4 chosen and the exercise screen open, then uses app.menu to reach another screen. They
 * check the preferences, the toasts and the intents handed to other apps. The server field lets a
 * test change what the server reports, such as the newest version code or the date it records,
 * before the next request.
 */
package com.solnerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerStandIn;

/** The screens of the options menu, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	AppDriver app = new AppDriver();
	/**
	 * This is kept so tests can set latestVersionCode and today on the server before the app asks
	 * it.
	 */
	ServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = app.startServer();
		app.login("4");
		// Launch ends on ExerciseActivity, whose options menu every test uses.
		app.launch();
	}

	@After
	public void tearDown() {
		app.close();
	}

	/**
	 * toasts grows over the whole test, so its last entry belongs to the latest action. The call
	 * throws if no toast has been shown.
	 */
	String lastToast() {
		return app.toasts.get(app.toasts.size() - 1);
	}

	@Test
	public void menuResetsOrSwitchesOffTodaysStarts() throws Exception {
		// With startcount 3 and two starts used, the reset sets the count to 0. The max-out writes
		// 1000, so the check currentdaystartcount >= startcount in startIfDue makes it return
		// early for the rest of the day.
		app.prefs().edit().putInt("startcount", 3).putInt("currentdaystartcount", 2).commit();
		app.menu(R.id.menu_resetcurrentdaystartcount);
		assertEquals(0, app.prefs().getInt("currentdaystartcount", -1));
		assertTrue(lastToast().contains("erneut auf 3 zurückgesetzt"));
		app.menu(R.id.menu_maxoutresetcurrentdaystartcount);
		assertEquals(1000, app.prefs().getInt("currentdaystartcount", -1));
		assertEquals("Die automatischen Starts dieser App wurden für heute deaktiviert.", lastToast());
	}

	@Test
	public void updateInstallsANewerClientOnly() throws Exception {
		// The first check finds no newer version, so only a toast appears. After latestVersionCode
		// is set to 2, the app saves the downloaded apk and hands an install intent to another
		// app, and the test reads the saved file back.
		app.menu(R.id.menu_autoupdate);
		assertEquals("Du hast bereits die aktuelle Version 1.0 installiert.", lastToast());
		assertTrue(app.outside.isEmpty());
		server.latestVersionCode = 2;
		app.menu(R.id.menu_autoupdate);
		Intent install = app.outside.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/solnerex/apk/Solnerex.apk"));
		assertEquals("Solnerex, versioncode 2", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void settingsShowTheProfileTheFormAndRegistration() throws Exception {
		app.menu(R.id.menu_settings);
		app.assertShows("Die App ist mit dem Benutzerprofil anna@lingoapp.example verknüpft.\n  Ändern\n");
		// For a linked profile, the settings screen first shows only the profile line and
		// "Ändern". The form with "Speichern" appears only after that tap.
		assertFalse(app.screen().contains("Speichern"));
		app.click("Ändern");
		app.assertShows("Benutzername\n  [anna@lingoapp.example___]\n  Passwort\n  [geheim___]\n  [ ] Bilder anzeigen\n  Speichern");
		app.click("Registrieren");
		assertEquals("http://www.lingoapp.example/user/register", app.outside.get(0).getData().toString());
		app.back();
		// A username of the form client-… is expected to be shown as a random ID, not as a
		// profile.
		app.prefs().edit().putString("username", "client-1a2b@lingoapp.example").commit();
		app.menu(R.id.menu_settings);
		app.assertShows("Die App ist mit keinem Benutzerprofil verknüpft und läuft mit der Zufallskennung client-1a2b@lingoapp.example");
	}

	@Test
	public void savingChecksTheCredentialsWithTheServer() throws Exception {
		app.menu(R.id.menu_settings);
		app.click("Ändern");
		app.type(R.id.password, "falsch");
		// With a wrong password the server answers with error 11. The settings screen stays open,
		// and the stored password keeps its old value.
		app.withServerHeld(() -> app.click("Speichern"));
		assertEquals("Fehler: [11] Benutzername oder Passwort falsch", lastToast());
		assertTrue(app.top() instanceof SettingsActivity);
		assertEquals("geheim", app.prefs().getString("password", ""));
		app.find("Zufallskennung verwenden");
		app.type(R.id.password, "geheim");
		// The first box is "Bilder anzeigen". A save that the server accepts stores showimages,
		// sets lessons to "" and goes back to the exercise.
		app.visible(CheckBox.class).get(0).performClick();
		app.click("Speichern");
		assertEquals("Willkommen, Anna Beispiel!", lastToast());
		assertTrue(app.top() instanceof ExerciseActivity);
		assertTrue(app.prefs().getBoolean("showimages", false));
		assertEquals("", app.prefs().getString("lessons", null));
	}

	@Test
	public void autoUserStoresGeneratedCredentials() throws Exception {
		app.menu(R.id.menu_settings);
		app.click("Ändern");
		// This button gets credentials from the server while it is held. The stored username must
		// match client-\w+ at the expected domain, and the info screen then shows it.
		app.withServerHeld(() -> app.click("Zufallskennung verwenden"));
		assertEquals("Willkommen bei LINGOAPP!", lastToast());
		assertTrue(app.top() instanceof ExerciseActivity);
		String user = app.prefs().getString("username", "");
		assertTrue(user, user.matches("client-\\w+@lingoapp\\.example"));
		app.menu(R.id.menu_info);
		app.assertShows("Die App läuft mit der Zufallskennung " + user);
	}

	Set<String> chosen() {
		String lessons = app.prefs().getString("lessons", "");
		// "".split(",") yields one empty element, so an empty list needs its own branch to give an
		// empty set.
		return lessons.isEmpty() ? new HashSet<String>() : new HashSet<String>(Arrays.asList(lessons.split(",")));
	}

	@Test
	public void lessonChoiceTogglesPrefsAndDropsStaleIds() throws Exception {
		// Lesson 99 is unknown to the server, so once the list loads only "4" remains. Tapping a
		// row appends its id ("4,1"), and unticking the fourth box removes lesson 4's id, leaving
		// "1".
		app.prefs().edit().putString("lessons", "4,99").commit();
		app.withServerHeld(() -> app.menu(R.id.menu_selectlessons));
		app.assertShows("[ ] \n  Simple Past\n  Englisch\n  Regelmäßige Verben in der Vergangenheit\n");
		app.assertShows("[x] \n  Artikel\n  Deutsch\n");
		assertEquals("4", app.prefs().getString("lessons", ""));
		app.click("Simple Past");
		assertEquals("4,1", app.prefs().getString("lessons", ""));
		app.visible(CheckBox.class).get(3).performClick();
		assertEquals("1", app.prefs().getString("lessons", ""));
		app.menu(R.id.menu_selectalllessons);
		// Selecting all gives the six ids the server lists.
		assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3", "4", "5", "6")), chosen());
		app.menu(R.id.menu_selectnolessons);
		assertEquals("", app.prefs().getString("lessons", null));
		app.menu(R.id.menu_selectrandom5lessons);
		assertTrue(chosen().size() >= 1 && chosen().size() <= 5);
		app.click("Fertig");
		assertTrue(app.top() instanceof ExerciseActivity);
		// Opening the choice with no lessons stored picks between one and five lessons by itself.
		app.prefs().edit().putString("lessons", "").commit();
		app.menu(R.id.menu_selectlessons);
		assertTrue(chosen().size() >= 1 && chosen().size() <= 5);
		// no lessons come (the password is no longer right): the list stays empty
		app.click("Fertig");
		// With a wrong password no lessons arrive, so even the random pick of five stores nothing.
		app.prefs().edit().putString("password", "falsch").putString("lessons", "").commit();
		app.menu(R.id.menu_selectlessons);
		app.menu(R.id.menu_selectrandom5lessons);
		assertEquals("", app.prefs().getString("lessons", null));
	}

	@Test
	public void infoShowsTheAccountAndItsLinks() throws Exception {
		// The first two links are handed to other apps in the order they are tapped. "Zu den
		// Einstellungen" opens SettingsActivity, back returns to the info screen, and "OK" closes
		// it.
		app.withServerHeld(() -> app.menu(R.id.menu_info));
		app.assertShows("Angemeldet als Anna Beispiel (anna@lingoapp.example).\n  Bearbeitete Übungen: 0\n");
		app.click("Neues Benutzerkonto anlegen");
		app.click("Kontakt");
		assertEquals("http://www.vocab-app.example/user/register", app.outside.get(0).getData().toString());
		assertEquals("http://www.vocab-app.example/about/contact", app.outside.get(1).getData().toString());
		app.click("Zu den Einstellungen");
		assertTrue(app.top() instanceof SettingsActivity);
		app.back();
		app.click("OK");
		assertTrue(app.top() instanceof ExerciseActivity);
	}

	@Test
	public void statsShowTheAnsweredExercisesADayARow() throws Exception {
		// server.today sets the date the server records for each answer. The first day gets one
		// fully right exercise (100 %). The second day gets one half-answered and one empty
		// exercise, shown as 2 exercises at 25 %.
		server.today = "14.12.2026";
		app.typeGap(1, "Das");
		app.typeGap(2, "das");
		app.click("Lösen");
		app.click("Nächste Übung");
		server.today = "15.12.2026";
		app.typeGap(1, "Das");
		app.click("Lösen");
		app.click("Nächste Übung");
		app.click("Lösen");
		app.menu(R.id.menu_displaystats);
		assertTrue(app.top() instanceof StatsActivity);
		app.assertShows("== StatsActivity: Statistik\n  14.12.2026\n  1\n  100 %\n  15.12.2026\n  2\n  25 %\n");
		app.back();
		// With the server stopped, the stats request fails. StatsActivity shows a toast and
		// finishes, and settle returns to the exercise screen.
		app.close();
		app.menu(R.id.menu_displaystats);
		assertEquals("Datenübertragungsfehler, keine Internetverbindung", lastToast());
		assertTrue(app.top() instanceof ExerciseActivity);
	}
}
