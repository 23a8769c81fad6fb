/*
 * Sends a competition entry over HTTP away from the main thread. submitEntry posts a start code to
 * the handler, POSTs the JSON built by buildEntryJson and then posts a success or failure code.
 * buildEntryJson combines the form fields with every stored scarecrow that has a guess. The
 * handler may be null, in which case no messages are sent.
 */
package com.pelderia.harveyscarecrowtrail;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SubmitEntryTask extends ScarecrowServerTask {

    /**
     * Used only to reach ScarecrowDatabase while the JSON is built on the worker thread.
     */
    private Context context;
    private Handler handler;

    private ObjectMapper objectMapper = new ObjectMapper();

    public SubmitEntryTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void submitEntry(String name, String emailAddress, String phone, String favourite) {
        // Each call gets a new single-thread executor, keeping network work off the main thread,
        // and shuts it down so that its thread ends after the send; results come back only through
        // the handler.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(()-> {

            // task starting
            if (handler != null) {
                handler.obtainMessage(Consts.ENTRY_SEND_STARTED).sendToTarget();
            }

            HttpURLConnection con = null;
            try {
                // The URL comes from the "scarecrow.entryUrl" system property, or the built-in
                // default when that property is unset. openConnectionToServer is inherited from
                // ScarecrowServerTask.
                con = openConnectionToServer(System.getProperty("scarecrow.entryUrl", "https://entries.trail.example/app/entry"));
                //send POST request
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                // This must be set before getOutputStream, otherwise the connection does not
                // accept a request body.
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                // The database read inside buildEntryJson happens here, on the worker thread. The
                // JSON text is sent as UTF-8 bytes.
                os.write(buildEntryJson(name, emailAddress, phone, favourite).getBytes(StandardCharsets.UTF_8));

                // This completes the request and waits for the reply. Connection errors thrown
                // here go to the catch below.
                int status = con.getResponseCode();
                // Only 200 counts as success; any other status, including other 2xx codes, is
                // reported as ENTRY_SEND_FAILED.
                if (status == HttpURLConnection.HTTP_OK) {
                    if (handler != null) {
                        handler.obtainMessage(Consts.ENTRY_SENT_SUCCESSFULLY).sendToTarget();
                    }
                }
                else {
                    if (handler != null) {
                        handler.obtainMessage(Consts.ENTRY_SEND_FAILED).sendToTarget();
                    }
                }
            }
            catch (Exception e) {
                // Any exception, including a JSON or database failure before sending, ends as
                // ENTRY_SEND_FAILED. Only the message is logged, not the stack trace.
                Log.e(Consts.LOG_TAG, "Failed to submit entry - "+e.getMessage());
                if (handler != null) {
                    handler.obtainMessage(Consts.ENTRY_SEND_FAILED).sendToTarget();
                }
            }
            finally {
                if (con != null) {
                    // Runs on success, failure and exception alike, releasing the connection after
                    // each attempt.
                    con.disconnect();
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Each guess's number is the scarecrow id. Only null guesses are left out, so an empty or
     * blank guess is still sent, unlike the activity's spinner labels. With no scarecrows or no
     * guesses, the guesses list is sent empty rather than omitted.
     */
    protected String buildEntryJson(String name, String emailAddress, String phone, String favourite) throws IOException {

        EntryData entryData = new EntryData();
        entryData.setName(name);
        entryData.setEmail(emailAddress);
        entryData.setPhone(phone);
        entryData.setFavourite(favourite);

        List<EntryData.Guess> jsonGuesses = new ArrayList<>();
        entryData.setGuesses(jsonGuesses);

        List<Scarecrow> scarecrows = ScarecrowDatabase.getInstance(context).getAllScarecrows();
        if (scarecrows != null) {
            for (Scarecrow scarecrow : scarecrows) {
                if (scarecrow.getGuess() != null) {
                    EntryData.Guess jsonGuess = new EntryData.Guess();
                    jsonGuess.setNumber(scarecrow.getId());
                    jsonGuess.setGuess(scarecrow.getGuess());
                    jsonGuesses.add(jsonGuess);
                }
            }
        }

        // The JSON field names follow EntryData's Jackson-visible properties.
        return objectMapper.writeValueAsString(entryData);
    }
}
