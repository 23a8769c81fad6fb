package com.pelderia.harveyscarecrowtrail;

import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

/**
 * Info screen: a few words about the trail and a donate button. Its donate dialog does not ask for
 * a donation, it thanks the user.
 */
public class InfoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Button donateButton = findViewById(R.id.button_info_donate);
        donateButton.setOnClickListener(view -> {
            DonateDialog donateDialog = new DonateDialog();
            donateDialog.setDonationIsRequired(false);
            donateDialog.show(getSupportFragmentManager(), "donate_dialog");
        });
    }
}
