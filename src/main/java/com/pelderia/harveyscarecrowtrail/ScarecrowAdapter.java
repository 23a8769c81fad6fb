/*
 * Backs a list view of Scarecrow rows and lets the list be narrowed to all, guessed, not guessed
 * or favourite scarecrows. The full set is kept in originalItems, while the adapter's own list
 * holds whatever the last filter published, and getView draws from that list. filterBy sends a
 * FilterBy name to the Filter, which parses it back, picks rows from originalItems and replaces
 * the adapter's contents. refreshScarecrow reloads one row from ScarecrowDatabase into both lists,
 * so the change survives the next filter.
 */
package com.pelderia.harveyscarecrowtrail;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class ScarecrowAdapter extends ArrayAdapter<Scarecrow> {

    private int mResourceId;
    /**
     * Unfiltered copy made at construction; filters always read from here because publishResults
     * clears and refills the adapter's own list.
     */
    private ArrayList<Scarecrow> originalItems = new ArrayList<>();

    public ScarecrowAdapter(Context context, int resourceId, ArrayList<Scarecrow> scarecrows) {
        super(context, resourceId, scarecrows);
        mResourceId = resourceId;
        this.originalItems.addAll(scarecrows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set on each call, including clearing the
        // thumbnail and guess, or an earlier row's values would remain.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(mResourceId, null);
        }
        Scarecrow scarecrow = getItem(position);
        if (scarecrow != null) {
            ImageView thumbnail = row.findViewById(R.id.thumbnail);
            if (!Utils.isNullOrBlank(scarecrow.getThumbnail())) {
                File imageFile = new File(scarecrow.getThumbnail());
                // The stored path becomes a content URI through the app's FileProvider authority;
                // getUriForFile throws IllegalArgumentException for a file outside the paths that
                // provider shares.
                Uri imageUri = FileProvider.getUriForFile(getContext(), "com.pelderia.fileprovider", imageFile);
                thumbnail.setImageURI(imageUri);
            } else {
                thumbnail.setImageBitmap(null);
            }
            ImageView icon = row.findViewById(R.id.icon);
            icon.setImageResource(scarecrow.getMarkerResourceId(getContext()));
            TextView title = row.findViewById(R.id.title);
            // For example, name "Scout" and category "Farm" show as "Scout (Farm)".
            title.setText(scarecrow.getName() + " (" + scarecrow.getCategory() + ")" );
            TextView guess = row.findViewById(R.id.guess);
            if (!Utils.isNullOrBlank(scarecrow.getGuess())) {
                guess.setText("Your guess: " + scarecrow.getGuess());
            } else {
                guess.setText("");
            }
        }
        return row;
    }

    @Override
    public long getItemId(int position) {
        Scarecrow scarecrow = getItem(position);
        if (scarecrow != null) {
            return scarecrow.getId();
        } else {
            return -1;
        }
    }

    public void refreshScarecrow(int scarecrowId) {
        Scarecrow scarecrow = ScarecrowDatabase.getInstance(getContext()).getScarecrow(scarecrowId);
        // getPosition matches by equals, so the freshly loaded object is found only if it compares
        // equal to the copy already in the list.
        int position = getPosition(scarecrow);
        remove(scarecrow);
        insert(scarecrow, position);
        notifyDataSetChanged();

        if (originalItems != null) {
            for (int i = 0; i < originalItems.size(); i++) {
                // Matching by id rather than by object lets the next filter publish the reloaded
                // values.
                if (originalItems.get(i).getId().equals(scarecrowId)) {
                    originalItems.set(i, scarecrow);
                }
            }
        }
    }

    public void filterBy(FilterBy type) {
        // The enum name is the filter key, and performFiltering parses it back with valueOf, so it
        // must match a constant exactly.
        getFilter().filter(type.toString());
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread;
        // each call builds a new Filter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList<Scarecrow> filteredItems = originalItems;
                FilterBy type = FilterBy.valueOf(charSequence.toString());
                switch (type) {
                    case all:
                        // The result is originalItems itself rather than a copy; publishResults
                        // only reads from it.
                        filteredItems = originalItems;
                        break;
                    case guessed:
                        filteredItems = new ArrayList<>();
                        for (Scarecrow scarecrow : originalItems) {
                            if (!Utils.isNullOrBlank(scarecrow.getGuess())) {
                                filteredItems.add(scarecrow);
                            }
                        }
                        break;
                    case notGuessed:
                        filteredItems = new ArrayList<>();
                        for (Scarecrow scarecrow : originalItems) {
                            if (Utils.isNullOrBlank(scarecrow.getGuess())) {
                                filteredItems.add(scarecrow);
                            }
                        }
                        break;
                    case favourites:
                        filteredItems = new ArrayList<>();
                        for (Scarecrow scarecrow : originalItems) {
                            if (scarecrow.isFavourite()) {
                                filteredItems.add(scarecrow);
                            }
                        }
                        break;
                }
                FilterResults results = new FilterResults();
                results.values = filteredItems;
                results.count = filteredItems.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                ScarecrowAdapter.this.notifyDataSetChanged();
                // This empties the adapter's list, not originalItems, which the results are then
                // added from one by one.
                ScarecrowAdapter.this.clear();
                for(Scarecrow item : (ArrayList<Scarecrow>)filterResults.values) {
                    ScarecrowAdapter.this.add(item);
                }

            }
        };
    }

    public enum FilterBy {
        all,
        guessed,
        notGuessed,
        favourites
    }
}
