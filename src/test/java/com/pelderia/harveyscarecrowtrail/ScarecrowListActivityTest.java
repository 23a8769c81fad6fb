/*
 * Drives the scarecrow list screen against the database and test server that StandIns resets,
 * checking row text and icons, the four filter choices, the guess dialog and the switch to the
 * donation dialog. Each test seeds guesses and favourites straight into the database, then opens
 * the screen through open, which waits for the adapter's first data notification. The helpers
 * filter, tap and guess act on the spinner, list and dialog. They either idle the main looper or
 * poll until the adapter shows the expected ids, because list data is published later rather than
 * during the call.
 */
package com.pelderia.harveyscarecrowtrail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.DialogFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScarecrowListActivityTest {
    private MainActivity main;
    private ScarecrowDatabase db;
    private ScarecrowListActivity list;
    private ListView lv;
    /**
     * Answer choices for scarecrow 16's category, read once per test; guess indexes into this list
     * and the second test compares row text against its entries.
     */
    private List<String> answers;

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
        main = StandIns.startMainThrottled();
        db = ScarecrowDatabase.getInstance(main);
        answers = db.getPossibleAnswers(db.getScarecrow(16).getCategory());
    }

    /**
     * Writes straight to the database, so the screen sees the change only through its own later
     * reads; the first test seeds 2 and 10 this way after the list is open, and the next tap picks
     * it up.
     */
    private void seed(int id, String guess, boolean favourite) {
        Scarecrow s = db.getScarecrow(id);
        s.setGuess(guess);
        s.setFavourite(favourite);
        db.updateScarecrow(s);
    }

    /**
     * Polls up to 500 rounds of idling the main looper and sleeping 20 ms, so a condition has
     * about 10 s to hold before the assertion fails; idling runs work other threads posted back.
     */
    private void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(done.getAsBoolean());
    }

    private void open(Intent intent) {
        // Only create() runs here, so the observer is attached before start and resume, when the
        // list may publish its data; attaching later could miss that notification and wait out the
        // whole timeout.
        ActivityController<ScarecrowListActivity> c = Robolectric.buildActivity(ScarecrowListActivity.class, intent).create();
        list = c.get();
        lv = list.findViewById(R.id.list_scarecrows);
        boolean[] published = new boolean[1];
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { published[0] = true; }
        });
        c.start().postCreate(null).resume().visible();
        await(() -> published[0]);
    }

    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        // Ids in display order, so comparisons check both which rows are shown and their order.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) ids.add(lv.getAdapter().getItemId(i));
        return ids;
    }

    /**
     * Spinner positions are 0 all, 1 guessed, 2 not guessed, 3 favourites, as the expected ids in
     * the first test show; waits until exactly these ids appear in this order.
     */
    private void filter(int choice, Long... ids) {
        ((Spinner) list.findViewById(R.id.spinner_list_filter)).setSelection(choice);
        await(() -> ids().equals(List.of(ids)));
    }

    private String guessAt(int pos) {
        // A null convert view inflates a fresh row, so the text comes from the adapter's current
        // data.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.guess)).getText().toString();
    }

    private DialogFragment tap(int pos) {
        // Returns null when the tap opened no scarecrow dialog, as happens once the trial has
        // ended.
        lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("scarecrow_dialog");
    }

    private void guess(DialogFragment f, int answer, boolean tickFavourite) {
        ((Spinner) f.getDialog().findViewById(R.id.spinner_guess)).setSelection(answer + 1);
        // Idles so the selection is handled before the checkbox and save button run.
        shadowOf(Looper.getMainLooper()).idle();
        if (tickFavourite) f.getDialog().findViewById(R.id.checkbox_favourite).performClick();
        ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listFromLaunchScreenFiltersOpensDialogAndDonation() {
        seed(4, answers.get(0), false);
        seed(10, null, true);
        seed(16, answers.get(1), true);
        main.findViewById(R.id.button_list).performClick();
        open(shadowOf(main).getNextStartedActivity());
        assertEquals(List.of(2L, 4L, 10L, 13L, 16L), ids());
        // Expected icon per row after seeding: 2 and 13 untouched, 4 guessed only, 10 favourite
        // only, 16 guessed and favourite.
        int[] icons = {R.drawable.marker_resident, R.drawable.marker_resident_guessed,
                R.drawable.marker_resident_favourite, R.drawable.marker_resident, R.drawable.marker_resident_favourite_guessed};
        for (int i = 0; i < 5; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            Scarecrow s = db.getScarecrow((int) lv.getAdapter().getItemId(i));
            assertEquals(s.getName() + " (" + s.getCategory() + ")", ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(s.getGuess() == null ? "" : "Your guess: " + s.getGuess(), guessAt(i));
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        }
        filter(1, 4L, 16L);
        filter(2, 2L, 10L, 13L);
        filter(3, 10L, 16L);
        filter(0, 2L, 4L, 10L, 13L, 16L);

        // Under the all filter row 3 is scarecrow 13.
        DialogFragment f = tap(3);
        assertEquals(db.getScarecrow(13).getName(),
                ((TextView) f.getDialog().findViewById(R.id.textView_dialog_name)).getText().toString());
        guess(f, 2, false);
        assertNotNull(db.getScarecrow(13).getGuess());
        assertEquals(List.of(2L, 4L, 10L, 13L, 16L), ids());
        assertEquals("Your guess: " + db.getScarecrow(13).getGuess(), guessAt(3));

        // With 2 and 10 also guessed, all five listed scarecrows have guesses, so the next tap
        // opens the donation dialog instead of the scarecrow dialog.
        seed(2, answers.get(0), false);
        seed(10, answers.get(0), true);
        assertNull(tap(0));
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag("donate_dialog"));
    }

    @Test
    public void rowRefreshesInPlaceUnderActiveFilter() {
        seed(4, answers.get(0), false);
        seed(16, answers.get(0), false);
        open(null);
        filter(1, 4L, 16L);
        // Row 1 under the guessed filter is scarecrow 16; answer 3 and the favourite tick are
        // saved together.
        guess(tap(1), 3, true);
        String shown = "Your guess: " + answers.get(3);
        // Still guessed, so the filtered list keeps both rows and only row 1's text changes.
        assertEquals(List.of(4L, 16L), ids());
        assertEquals(shown, guessAt(1));
        // The tick moves 16 into the favourites filter, where it is the only row.
        filter(3, 16L);
        assertEquals(shown, guessAt(0));
        filter(0, 2L, 4L, 10L, 13L, 16L);
        assertEquals(shown, guessAt(4));
    }
}
