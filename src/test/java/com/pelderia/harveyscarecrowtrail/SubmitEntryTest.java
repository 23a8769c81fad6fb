/*
 * Drives the entry form opened from the launch screen's submit button, checking a successful send,
 * the refusals for too few guesses, too few favourites or a blank name, and a failed send. Tests
 * write guesses and favourites into the database with store, open the screen, fill it and press
 * submit. Sends finish later, so waitFor polls the main looper. Results are checked in the entries
 * file that the test server started by StandIns writes, and by reopening the screen.
 */
package com.pelderia.harveyscarecrowtrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SubmitEntryTest {

    /**
     * Toast text the third test waits for after a failed send.
     */
    private static final String RETRY = "There was a problem sending your guesses, please try again later";
    private MainActivity main;
    private ScarecrowDatabase db;

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
        main = StandIns.startMainThrottled();
        db = ScarecrowDatabase.getInstance(main);
    }

    @Test
    public void completeFormSendsEntryClosesAndCannotEnterAgain() throws Exception {
        store(10, 3);
        SubmitEntryActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.form_entry_wrapper).getVisibility());
        fill(screen, "Ann Smith");
        screen.findViewById(R.id.button_submit).performClick();
        // The send completes later, so poll until the screen finishes.
        waitFor(screen::isFinishing);
        assertEquals("Your guesses have been sent!", ShadowToast.getTextOfLatestToast());

        // The test server writes accepted entries to this file as JSON lines and StandIns.setUp
        // empties it, so one line means one entry.
        List<String> lines = Files.readAllLines(StandIns.entriesFile);
        assertEquals(1, lines.size());
        JsonNode entry = new ObjectMapper().readTree(lines.get(0));
        assertEquals("Ann Smith", entry.get("name").asText());
        assertEquals("ann@example.com", entry.get("email").asText());
        assertEquals("01234 567890", entry.get("phone").asText());
        // Spinner position 1 picked the favourite whose guess is Guess 1; it is sent as its name
        // with the guess in brackets.
        assertEquals("Old Forge Farmer (guess: Guess 1)", entry.get("favourite").asText());
        JsonNode guesses = entry.get("guesses");
        assertEquals(10, guesses.size());
        // Guesses are sent in scarecrow order, numbered 1 to 10, each with the text store wrote.
        for (int i = 0; i < 10; i++) {
            assertEquals(i + 1, guesses.get(i).get("number").asInt());
            assertEquals("Guess " + (i + 1), guesses.get(i).get("guess").asText());
        }

        // After a successful send, a second visit shows this message instead of the form.
        assertEquals("You have already submitted your entry", cannotEnter(open()));
    }

    @Test
    public void tooFewGuessesOrFavouritesHideFormAndEmptyNameIsRefused() {
        // Nine guesses plus a blank one on scarecrow 10: the blank one doesn't count, so the
        // ten-guess rule refuses entry.
        store(9, 3);
        Scarecrow blank = db.getScarecrow(10);
        blank.setGuess("");
        db.updateScarecrow(blank);
        assertEquals("You must guess at least 10 scarecrows to enter", cannotEnter(open()));
        // store(10, 2) also clears the favourite on 3, leaving two against the three needed.
        store(10, 2);
        assertEquals("You must favourite at least 3 scarecrows to enter", cannotEnter(open()));
        store(10, 3);
        SubmitEntryActivity screen = open();
        // A name of only a space is refused with a toast and the screen stays open.
        fill(screen, " ");
        screen.findViewById(R.id.button_submit).performClick();
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusedSendShowsRetryToastAndKeepsForm() throws Exception {
        store(10, 3);
        SubmitEntryActivity screen = open();
        fill(screen, "Ann Smith");
        String url = System.getProperty("scarecrow.entryUrl");
        // Points entries at a path the server doesn't serve, so the send fails; finally restores
        // the URL because the property outlives this test.
        System.setProperty("scarecrow.entryUrl", url.replace("/entry", "/missing"));
        try {
            screen.findViewById(R.id.button_submit).performClick();
            waitFor(() -> RETRY.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("scarecrow.entryUrl", url);
        }
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.form_entry_wrapper).getVisibility());
        // Nothing reached the entries file and a later visit still offers the form, so a failed
        // send isn't recorded as submitted.
        assertTrue(Files.readString(StandIns.entriesFile).isEmpty());
        assertEquals(View.VISIBLE, open().findViewById(R.id.form_entry_wrapper).getVisibility());
    }

    private void store(int guesses, int favourites) {
        // Scarecrows 1 to guesses get the guess "Guess n", and those up to favourites are
        // favourites, the rest not; store(10, 3) gives ten guesses with favourites 1 to 3. Higher
        // ids are left as they are.
        for (int id = 1; id <= guesses; id++) {
            Scarecrow s = db.getScarecrow(id);
            s.setGuess("Guess " + id);
            s.setFavourite(id <= favourites);
            db.updateScarecrow(s);
        }
    }

    private SubmitEntryActivity open() {
        // Opened through the launch screen's button so the intent is the one the app builds.
        main.findViewById(R.id.button_submit).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SubmitEntryActivity.class, intent).setup().get();
    }

    private static String cannotEnter(SubmitEntryActivity screen) {
        // Asserts the form is hidden before returning the message shown in its place.
        assertEquals(View.GONE, screen.findViewById(R.id.form_entry_wrapper).getVisibility());
        return ((TextView) screen.findViewById(R.id.scarecrows_cannot_enter)).getText().toString();
    }

    /**
     * Fixed contact details; position 1 of the favourite spinner is scarecrow 1, as the first
     * test's entry shows.
     */
    private static void fill(SubmitEntryActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.editText_name)).setText(name);
        ((EditText) screen.findViewById(R.id.editText_email)).setText("ann@example.com");
        ((EditText) screen.findViewById(R.id.editText_phone)).setText("01234 567890");
        ((Spinner) screen.findViewById(R.id.spinner_favourite)).setSelection(1);
    }

    /**
     * Sleeps, then idles the main looper, for up to 500 rounds of 20 ms (about 10 s), so work
     * posted back from other threads runs before each check.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
