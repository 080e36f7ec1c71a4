/*
 * These tests start the app from its launcher through AppDriver, against a local test server that
 * is started before each test and stopped after it. login writes the credentials and the chosen
 * lesson ids into the preferences before launch, so the first ExerciseActivity requests an
 * exercise for them. The tests check the screen text, the toasts and the images shown after
 * solving. They also check that an unknown user leads to the settings and an unknown lesson to the
 * lesson choice, and that a transfer failure closes the screen.
 */
package com.solnerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exercise screen, started from the launcher, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test gets a fresh driver
	 * with an empty activity stack and toast list.
	 */
	AppDriver app = new AppDriver();

	@Before
	public void setUp() throws Exception {
		// startServer points the system property "solnerex.server" at the new port, so it must run
		// before launch for the app's requests to reach this server.
		app.startServer();
	}

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void launcherLoadsAnExerciseOfTheChosenLesson() throws Exception {
		app.login("4");
		// The server cannot answer for two seconds while launch runs. withServerHeld fails if
		// launch returns only after that, so the exercise request must run off the UI thread.
		app.withServerHeld(() -> app.launch());
		assertTrue(app.top() instanceof ExerciseActivity);
		assertTrue(app.top().getApplication() instanceof SolnerexApplication);
		// screen() puts each visible view on its own line, indented by two spaces. A gap shows as
		// "[text___]" and a loaded bitmap as "[Bild WxH]".
		app.assertShows("Hinweis zum Themenbereich dieser Übung...\n  [Bild 64x64]\n  Ergänze den Artikel.\n"
				+ "  [___]\n  Mädchen liest\n  [___]\n  Buch.\n  Lösen\n");
	}

	@Test
	public void checkboxGapsAreSentAsXAndOAndImagesCanBeSwitchedOff() throws Exception {
		app.login("3");
		// With showimages false the question shows no image. The result image comes from a
		// resource, so it still appears after solving, as the assertion below expects.
		app.prefs().edit().putBoolean("showimages", false).commit();
		app.launch();
		assertFalse(app.screen().contains("[Bild"));
		assertEquals(3, app.visible(CheckBox.class).size());
		// This ticks the first and third of three boxes. The result line shows them as [X], and
		// the answer earns 3.0 of 3 points.
		app.visible(CheckBox.class).get(0).performClick();
		app.visible(CheckBox.class).get(2).performClick();
		app.click("Lösen");
		app.assertShows("[Bild didexercise_full_1_0");
		app.assertShows("Kreuze die Tiere an: [X] dog [ ] table [X] cat\n  3.0 von 3 Punkten");
	}

	@Test
	public void lessonHintsComeOneByOneThenTheLessonName() throws Exception {
		app.login("4");
		app.launch();
		// Each tap adds one toast in order, so indexes 0 to 2 hold the three taps. After the
		// third, the lesson name also shows as a view, and find would throw if it did not.
		app.click("Hinweis zum Themenbereich dieser Übung...");
		app.click("Hinweis zum Themenbereich dieser Übung...");
		app.click("Hinweis zum Themenbereich dieser Übung...");
		assertEquals("Diese Übung gehört zum Themenbereich:\nEs geht um das Geschlecht der Nomen.", app.toasts.get(0));
		assertEquals("Diese Übung gehört zum Themenbereich:\nVerkleinerungen auf -chen sind immer sächlich.", app.toasts.get(1));
		assertEquals("Diese Übung gehört zum Themenbereich:\nArtikel", app.toasts.get(2));
		app.find("Artikel");
	}

	@Test
	public void enterMovesToTheNextGapAndSubmitsInTheLast() throws Exception {
		app.login("4");
		app.launch();
		// typeGap appends the text. The "\n" acts as Enter: in the first gap it moves focus to the
		// second, and in the last gap it submits without a tap on "Lösen".
		app.typeGap(1, "Das\n");
		assertTrue(app.visible(EditText.class).get(1).isFocused());
		assertEquals("Das", app.visible(EditText.class).get(0).getText().toString());
		app.typeGap(2, "das\n");
		app.assertShows("Artikel\n  Übung #401\n  [Bild didexercise_full_0");
		app.assertShows("Das Mädchen liest das Buch.\n  2.0 von 2 Punkten\n  das Mädchen (-chen), das Buch\n  Mehr...\n  Nächste Übung");
		app.click("Mehr...");
		app.assertShows("Jedes Nomen hat ein Geschlecht: der Tisch, die Lampe, das Buch.");
		app.click("Nächste Übung");
		app.assertShows("Ergänze den Artikel.");
		assertEquals(2, app.visible(EditText.class).size());
	}

	@Test
	public void resultImageFollowsTheShareOfCredits() throws Exception {
		app.login("4");
		app.launch();
		// The result image depends on the credits earned: these three rounds end in the wrong,
		// full and partial images. In the corrected sentence, an empty gap shows as "___".
		app.typeGap(1, "das");
		app.typeGap(2, "der");
		app.click("Lösen");
		app.assertShows("[Bild didexercise_wrong_0");
		app.click("Nächste Übung");
		app.typeGap(1, "das");
		app.typeGap(2, "das");
		app.click("Lösen");
		app.assertShows("[Bild didexercise_full_0");
		app.click("Nächste Übung");
		app.typeGap(1, "Das");
		app.click("Lösen");
		app.assertShows("[Bild didexercise_partial_0");
		app.assertShows("Das Mädchen liest ___ das Buch.");
	}

	@Test
	public void correctionSpansMarkEachKind() {
		// The tags are stripped, leaving "K a b c 1", with a at index 2, b at 4, c at 6 and the
		// credits at 8. The spans are checked on those one-character ranges.
		Spanned s = (Spanned) ExerciseActivity.setCorrectionSpans(
				"<strong>K</strong> <full>a</full> <wrong>b</wrong> <bestsolution>c</bestsolution> <credits>1</credits>");
		assertEquals("K a b c 1", s.toString());
		assertEquals(Color.GREEN, s.getSpans(2, 3, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(1, s.getSpans(4, 5, StrikethroughSpan.class).length);
		assertEquals(Color.BLUE, s.getSpans(6, 7, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(1, s.getSpans(8, 9, RelativeSizeSpan.class).length);
	}

	@Test
	public void unknownUserOpensSettingsAndAnExerciseFollows() throws Exception {
		// No login was written, so the server answers with error 11 and the app opens
		// SettingsActivity. After saving, settle closes the settings and an exercise follows.
		assertTrue(app.launch() instanceof SettingsActivity);
		assertEquals("Fehler: [11] Benutzername oder Passwort falsch", app.toasts.get(0));
		app.type(R.id.username, "anna@lingoapp.example");
		app.type(R.id.password, "geheim");
		app.click("Speichern");
		assertTrue(app.top() instanceof ExerciseActivity);
		app.assertShows("Setze das Verb ins Simple Past.");
	}

	@Test
	public void unknownLessonOpensLessonChoiceAndAnExerciseFollows() throws Exception {
		// Lesson 99 is unknown to the server. The app opens the lesson choice with error 21 and
		// has already stored some lessons before "Fertig" is tapped.
		app.login("99");
		assertTrue(app.launch() instanceof SelectLessonsActivity);
		assertTrue(app.toasts.get(0).contains("[21]"));
		assertFalse(app.prefs().getString("lessons", "").isEmpty());
		app.click("Fertig");
		assertTrue(app.top() instanceof ExerciseActivity);
		app.assertShows("Lösen");
	}

	@Test
	public void transferFailureToastsAndClosesTheScreen() throws Exception {
		app.login("4");
		// Stopping the server before launch makes the request fail. The app shows a toast and
		// finishes, and settle removes the only activity, so top() is null.
		app.close();
		app.launch();
		assertEquals("Datenübertragungsfehler, keine Internetverbindung", app.toasts.get(0));
		assertNull(app.top());
	}
}
