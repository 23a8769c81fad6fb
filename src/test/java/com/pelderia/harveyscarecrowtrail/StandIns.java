package com.pelderia.harveyscarecrowtrail;

import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import trailserver.TrailServer;

/**
 * Test helper: starts the stand-in servers of stubs/ once, points the app at them, and clears the
 * state that outlives a Robolectric test (the database singleton).
 */
final class StandIns {

    static TrailServer server;
    static Path dataFile;
    static Path entriesFile;

    private StandIns() {
    }

    /** Call first in each test's set-up, before any app class opens a connection. */
    static void setUp() throws Exception {
        if (server == null) {
            dataFile = Files.createTempFile("scarecrows", ".json");
            entriesFile = Files.createTempFile("entries", ".jsonl");
            server = TrailServer.start(0, dataFile, entriesFile);
            String base = "http://127.0.0.1:" + server.getPort() + "/app/";
            System.setProperty("scarecrow.dataUrl", base);
            System.setProperty("scarecrow.entryUrl", base + "entry");
        }
        writeData(bundledData());
        Files.writeString(entriesFile, "");
        Field singleton = ScarecrowDatabase.class.getDeclaredField("dbHelperSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String bundledData() throws IOException {
        try (InputStream in = context().getResources().openRawResource(R.raw.scarecrows)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void writeData(String json) throws IOException {
        Path tmp = Files.createTempFile("scarecrows", ".json");
        Files.writeString(tmp, json);
        Files.move(tmp, dataFile, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Starts the launch screen with a data refresh marked as just tried, so that it sends nothing. */
    static MainActivity startMainThrottled() {
        context().getSharedPreferences("SCARECROW", Context.MODE_PRIVATE).edit()
                .putLong("lastAttempt", System.currentTimeMillis()).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
