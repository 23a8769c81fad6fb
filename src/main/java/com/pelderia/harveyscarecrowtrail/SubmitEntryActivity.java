/*
 * Shows the competition entry screen. It checks the name, email, phone and favourite fields, then
 * passes them to SubmitEntryTask together with this activity's handler. The favourite spinner is
 * filled from the favourite scarecrows in ScarecrowDatabase, behind a placeholder row. onCreate
 * shows either the form or a panel explaining why entry is blocked: an earlier submission, too few
 * guesses, or too few favourites. An intent extra can skip those checks. The handler receives the
 * task's result codes, records a successful send in shared preferences and closes the screen.
 */
package com.pelderia.harveyscarecrowtrail;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SubmitEntryActivity extends AppCompatActivity {

    /**
     * Preference key in the "SCARECROW" file. The handler sets it to true after a successful send,
     * and onCreate reads it to block a second entry.
     */
    public static final String ENTRY_SUBMITTED = "entrySubmitted2021";

    private EditText editTextName;
    private EditText editTextEmailAddress;
    private EditText editTextPhone;
    private Spinner spinnerFavourite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_entry);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        editTextName = findViewById(R.id.editText_name);
        editTextEmailAddress = findViewById(R.id.editText_email);
        editTextPhone = findViewById(R.id.editText_phone);
        spinnerFavourite = findViewById(R.id.spinner_favourite);

        Button submit = findViewById(R.id.button_submit);
        // Checks run in order and the first empty field stops the click with a toast. Trimming
        // makes whitespace-only input count as empty, but the values passed on are untrimmed.
        submit.setOnClickListener((v) -> {
            if (editTextName.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "Please enter your name", Toast.LENGTH_LONG).show();
                return;
            }

            if (editTextEmailAddress.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "Please enter your email", Toast.LENGTH_LONG).show();
                return;
            }

            if (editTextPhone.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "Please enter your phone number", Toast.LENGTH_LONG).show();
                return;
            }

            // Position 0 is the placeholder row, so choosing it counts as no choice.
            if (spinnerFavourite.getSelectedItemPosition() == 0) {
                Toast.makeText(this, "Please choose your favourite", Toast.LENGTH_LONG).show();
                return;
            }


            // Each valid click creates a new task. The favourite sent is the spinner's display
            // text, so it includes any " (guess: ...)" suffix.
            new SubmitEntryTask(this, handler)
                    .submitEntry(editTextName.getText().toString(),
                            editTextEmailAddress.getText().toString(),
                            editTextPhone.getText().toString(),
                            spinnerFavourite.getSelectedItem().toString());
        });

        ScarecrowDatabase scarecrowDatabase = ScarecrowDatabase.getInstance(this);

        List<String> favouriteScarecrowNames = new ArrayList<>();
        // Placeholder at index 0, which the submit check relies on to detect that nothing is
        // selected.
        favouriteScarecrowNames.add(0, "Choose your favourite");

        for (Scarecrow scarecrow : scarecrowDatabase.getAllScarecrows()) {
            if (scarecrow.isFavourite()) {
                // A scarecrow named "Straw Sam" with guess "Bob" shows as "Straw Sam (guess:
                // Bob)". With a null or blank guess it shows just "Straw Sam".
                String favouriteSentence = "";
                if (!Utils.isNullOrBlank(scarecrow.getGuess())) {
                    favouriteSentence += " (guess: "+scarecrow.getGuess()+")";
                }
                favouriteScarecrowNames.add(scarecrow.getName()+favouriteSentence);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SubmitEntryActivity.this, android.R.layout.simple_spinner_dropdown_item, favouriteScarecrowNames);
        spinnerFavourite.setAdapter(adapter);

        int totalScarecrowCount = scarecrowDatabase.getScarecrowCount();
        int scarecrowsGuessed = scarecrowDatabase.getGuessedCount();
        int scarecrowsFavourite = scarecrowDatabase.getFavouriteCount();

        TextView scarecrowGuessedCount = findViewById(R.id.scarecrows_guessed);
        scarecrowGuessedCount.setText("You have guessed " + scarecrowsGuessed + " out of "+totalScarecrowCount+" scarecrows.");
        TextView scarecrowFavouriteCount = findViewById(R.id.scarecrows_favourite_count);
        scarecrowFavouriteCount.setText( "You have marked " + scarecrowsFavourite + " as favourites");

        LinearLayout entryWrapper = findViewById(R.id.form_entry_wrapper);
        LinearLayout cannotEnterWrapper = findViewById(R.id.scarecrows_cannot_enter_wrapper);
        TextView cannotEnterWhy = findViewById(R.id.scarecrows_cannot_enter);

        // A true "entry_override" extra shows the form and returns early, skipping the
        // submitted-flag, guess and favourite checks. A missing extra reads as false.
        boolean entryOverride = false;
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            entryOverride =extras.getBoolean("entry_override");
        }

        if (entryOverride) {
            entryWrapper.setVisibility(View.VISIBLE);
            return;
        }

        // Integer division rounds down: 15 scarecrows need 7 guesses, and 1 needs 0.
        int minimumToGuess = totalScarecrowCount / 2;

        SharedPreferences preferences = getSharedPreferences("SCARECROW", MODE_PRIVATE);
        // Only the first failing reason is shown: a previous submission wins over too few guesses,
        // which wins over too few favourites.
        if (preferences.getBoolean(ENTRY_SUBMITTED, false)) {
            cannotEnterWhy.setText("You have already submitted your entry");
            cannotEnterWrapper.setVisibility(View.VISIBLE);
        }
        else if (scarecrowsGuessed < minimumToGuess) {
            cannotEnterWhy.setText("You must guess at least "+minimumToGuess+" scarecrows to enter");
            cannotEnterWrapper.setVisibility(View.VISIBLE);
        }
        else if (scarecrowsFavourite < 3) {
            cannotEnterWhy.setText("You must favourite at least 3 scarecrows to enter");
            cannotEnterWrapper.setVisibility(View.VISIBLE);
        }
        else {
            entryWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity and with no looper argument, so it handles the worker thread's
     * messages on the thread that built the activity, where touching views and finishing are
     * allowed.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Codes match those sent by SubmitEntryTask: ENTRY_SEND_STARTED falls through to
            // default.
            switch (msg.what) {
                // task finished
                case Consts.ENTRY_SENT_SUCCESSFULLY: {
                    // The flag is stored before finish, so reopening this screen shows the
                    // "already submitted" panel. apply updates the in-memory preferences at once
                    // and writes to disk in the background.
                    getSharedPreferences("SCARECROW", MODE_PRIVATE).edit().putBoolean(ENTRY_SUBMITTED, true).apply();
                    Toast.makeText(SubmitEntryActivity.this, "Your guesses have been sent!", Toast.LENGTH_LONG).show();
                    SubmitEntryActivity.this.finish();
                    break;
                }
                // task failed
                case Consts.ENTRY_SEND_FAILED: {
                    // On failure the flag stays false and the screen stays open, so the user can
                    // press submit again.
                    Toast.makeText(SubmitEntryActivity.this, "There was a problem sending your guesses, please try again later", Toast.LENGTH_LONG).show();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };
}
