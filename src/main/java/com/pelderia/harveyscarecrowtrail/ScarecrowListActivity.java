/*
 * Shows the scarecrows from getVisibleScarecrows in a ListView through ScarecrowAdapter, with a
 * spinner that filters the adapter. Clicking a row checks Common.isDonationRequired and opens
 * either the donate dialog or the scarecrow dialog, with this activity as listener. When that
 * dialog is dismissed, refreshScarecrow reloads only that scarecrow's row.
 */
package com.pelderia.harveyscarecrowtrail;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the visible scarecrows. A row opens the scarecrow dialog, or the donate dialog once the
 * trial has run out.
 */
public class ScarecrowListActivity extends FragmentActivity implements ScarecrowDialogListener {

    /**
     * Kept as a field because the spinner listener and the dismiss callback both act on this same
     * adapter.
     */
    private ScarecrowAdapter scarecrowAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scarecrow_list);

        scarecrowAdapter = new ScarecrowAdapter(this, R.layout.scarecrow_list_item,
                ScarecrowDatabase.getInstance(this).getVisibleScarecrows());
        ListView listView = findViewById(R.id.list_scarecrows);
        listView.setAdapter(scarecrowAdapter);
        // The adapter's item id is the scarecrow id.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (Common.isDonationRequired(this)) {
                Common.launchDonationDialog(getSupportFragmentManager());
            } else {
                // The cast narrows the long item id to the int scarecrow id that the dialog takes.
                Common.launchScarecrowDialog(getSupportFragmentManager(), (int) id, this);
            }
        });

        // The same choices as the map's filter, in the order of ScarecrowAdapter.FilterBy.
        final List<String> spinnerList = new ArrayList<>();
        spinnerList.add("Show all");
        spinnerList.add("Show guessed");
        spinnerList.add("Show not guessed");
        spinnerList.add("Show favourites");

        Spinner spinnerListFilter = findViewById(R.id.spinner_list_filter);
        spinnerListFilter.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerList));
        spinnerListFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner position is used directly as the enum ordinal, e.g. position 2 picks
                // values()[2]. Reordering the labels or the enum without the other mismatches
                // them, and an extra label would index past the end.
                scarecrowAdapter.filterBy(ScarecrowAdapter.FilterBy.values()[pos]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onScarecrowDialogDismissed(int scarecrowId) {
        scarecrowAdapter.refreshScarecrow(scarecrowId);
    }
}
