package com.pelderia.harveyscarecrowtrail;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper class to create, retrieve or update the database of scarecrows.
 */
public class ScarecrowUpdater extends ScarecrowServerTask {

    /**
     * One hour in milliseconds: 3600 × 1000 = 3,600,000.
     */
    private static final long DOWNLOAD_THROTTLE = 3600 * 1000;
    private static final String LAST_DOWNLOAD_ATTEMPT = "lastAttempt";
    private static final String DATA_UUID = "dataUuid";

    /** Context used to obtain resources and preferences */
    private Context context;

    private ObjectMapper objectMapper = new ObjectMapper();

    /** Handler to use to send updates to the UI */
    private Handler handler;

    public ScarecrowUpdater(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Read the bundled raw resource file and extract the scarecrows from
     * the JSON file.
     */
    public void initialiseScarecrows() throws IOException {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(R.raw.scarecrows);
            if (in != null) {
                updateScarecrows(in);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Connect to the scarecrow data service and retrieve the JSON data file.
     * This runs in its own thread and provides updates via a handler.
     */
    public void updateFromScarecrowServer(boolean forceDownload) {

        // Each call starts its own single-thread executor, so the download runs off the UI thread,
        // and shuts it down so that its thread ends after the download.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            SharedPreferences sharedPreferences = context.getSharedPreferences("SCARECROW", Context.MODE_PRIVATE);

            long lastDownloadAttempt = sharedPreferences.getLong(LAST_DOWNLOAD_ATTEMPT, 0L);

            // Check when we last attempted to download new data. Don't try again yet if throttled
            if (!forceDownload && (lastDownloadAttempt + DOWNLOAD_THROTTLE) > System.currentTimeMillis()) {
                Log.i(Consts.LOG_TAG, "Not attempting to download new data (throttled).");
                return;
            }

            // Log that we are attempting a data fetch
            if (handler != null) {
                // MSG_SCARECROW_DOWNLOAD_STARTED marks the start of a fetch.
                // MSG_SCARECROW_DOWNLOAD_FINISHED is sent in the finally block, so it always
                // follows, even on failure.
                handler.obtainMessage(Consts.MSG_SCARECROW_DOWNLOAD_STARTED).sendToTarget();
            }

            // Update the last attempt date
            sharedPreferences.edit().putLong(LAST_DOWNLOAD_ATTEMPT, System.currentTimeMillis()).apply();

            HttpURLConnection urlConnection = null;
            InputStream in = null;

            try {
                String dataUuid = sharedPreferences.getString(DATA_UUID, null);
                String scarecrowsApiUrl = SCARECROW_DB_BASE_URL + "scarecrows";
                // The UUID of the last successful import is sent when one is stored. On first run
                // no uuid parameter is added.
                if (dataUuid != null) scarecrowsApiUrl = scarecrowsApiUrl + "?uuid=" + dataUuid;
                urlConnection = openConnectionToServer(scarecrowsApiUrl);

                // Any response other than 200 leaves the database untouched but still counts as an
                // attempt.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    updateScarecrows(in);
                }
            } catch (Exception e) {
                Log.e(Consts.LOG_TAG, "Failed to download scarecrow data - " + e.getMessage());
            } finally {
                if (in != null) {
                    try { in.close(); } catch(IOException e) { }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                // Log that we've made the attempt
                if (handler != null) {
                    handler.obtainMessage(Consts.MSG_SCARECROW_DOWNLOAD_FINISHED).sendToTarget();
                }
            }
        });
        executor.shutdown();
    }

    protected void updateScarecrows(InputStream in) throws IOException {
        if (in == null) return;

        ScarecrowDataWrapper wrapper = objectMapper.readValue(in, ScarecrowDataWrapper.class);

        ScarecrowDatabase scarecrowDatabase = ScarecrowDatabase.getInstance(context);
        SQLiteDatabase db = scarecrowDatabase.getWritableDatabase();

        Set<Integer> scarecrowIds = new HashSet<Integer>();

        // Update the scarecrows
        if (wrapper.getScarecrows() != null) {
            for (Scarecrow s : wrapper.getScarecrows()) {

                // Validate data
                if (s.getId() == null) continue;

                scarecrowIds.add(s.getId());

                scarecrowDatabase.createOrUpdateScarecrow(s, db);
            }

            // Now delete the ones that we don't have updates for, to handle deleted
            // scarecrows
            scarecrowDatabase.deleteScarecrowsNotIn(scarecrowIds, db);
        }

        // Update the categories
        scarecrowDatabase.deleteAllCategories(db);

        if (wrapper.getCategories() != null) {
            for (Category c : wrapper.getCategories()) {
                scarecrowDatabase.createCategory(c, db);
            }
        }

        // Close the DB handles
        db.close();
        scarecrowDatabase.close();

        // Update the UUID that we've successfully imported
        if (wrapper.getUuid() != null) context.getSharedPreferences("SCARECROW", Context.MODE_PRIVATE).edit().putString(DATA_UUID, wrapper.getUuid().toString()).apply();
    }

}
