/*
 * Base for tasks that talk to the scarecrow data service: holds its base URL and opens HTTP
 * connections carrying a Basic authorisation header.
 */
package com.pelderia.harveyscarecrowtrail;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ScarecrowServerTask {

    /**
     * Can be overridden with the scarecrow.dataUrl system property; callers append paths such as
     * "scarecrows", so it ends with a slash.
     */
    protected static final String SCARECROW_DB_BASE_URL = System.getProperty("scarecrow.dataUrl", "https://trail-data.example/app/");

    /** Credentials for the scarecrow update service */
    private static final String SCARECROW_DB_USERNAME = "YOUR_USERNAME";
    private static final String SCARECROW_DB_PASSWORD = "YOUR_PASSWORD";

    protected HttpURLConnection openConnectionToServer(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

        // Authorisation header
        byte[] auth = Base64.encode((SCARECROW_DB_USERNAME + ":" + SCARECROW_DB_PASSWORD).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Value is "Basic " plus the Base64 of "username:password"; NO_WRAP keeps it on one line.
        // The caller receives the connection before it is connected.
        urlConnection.setRequestProperty  ("Authorization", "Basic " + new String(auth));

        return urlConnection;
    }
}
