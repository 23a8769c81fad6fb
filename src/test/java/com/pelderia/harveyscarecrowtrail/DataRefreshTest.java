/*
 * Robolectric tests of the data refresh that MainActivity starts. Each test seeds the database
 * from the bundled data through ScarecrowUpdater, sets what StandIns.server serves through
 * StandIns.dataFile, starts MainActivity and waits until /app/scarecrows has been requested and
 * the refreshing text is hidden again. changedData edits a copy of the bundled JSON. Cases cover
 * changed data merged over stored user state, the one-hour throttle with a forced long-click
 * refresh, an unchanged uuid, and a server error.
 */
package com.pelderia.harveyscarecrowtrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DataRefreshTest {

    /**
     * The uuid the bundled data carries, as the query assertions show; changed data served under
     * it is expected to leave the database alone.
     */
    private static final String SEEDED_UUID = "3f1c2a9e-5b7d-4c1e-9a2f-6d8e0b4c7a11";
    private static final String NEW_UUID = "7d2e4f60-1a3b-4c5d-8e9f-0a1b2c3d4e5f";
    private ScarecrowDatabase db;

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
        new ScarecrowUpdater(StandIns.context(), null).initialiseScarecrows();
        db = ScarecrowDatabase.getInstance(StandIns.context());
    }

    @Test
    public void startBringsInChangedDataKeepingGuessAndFavourite() throws Exception {
        Scarecrow kept = db.getScarecrow(1);
        kept.setGuess("A farmer");
        kept.setFavourite(true);
        db.updateScarecrow(kept);
        String data = changedData(NEW_UUID);
        // Replacing the data file with a named pipe makes a reader of it block until the feeder
        // writes. This holds the fetch open long enough to check that the old data is still in
        // place and the refreshing text is showing.
        Files.delete(StandIns.dataFile);
        assertEquals(0, new ProcessBuilder("mkfifo", StandIns.dataFile.toString()).start().waitFor());
        CountDownLatch release = new CountDownLatch(1);
        Thread feeder = new Thread(() -> {
            try {
                release.await();
                Files.writeString(StandIns.dataFile, data);
            } catch (Exception ignored) { }
        });
        feeder.setDaemon(true);
        feeder.start();
        int before = requests();
        MainActivity activity;
        try {
            activity = start();
            View text = activity.findViewById(R.id.textViewRefreshingScarecrows);
            waitFor(() -> requests() > before && text.getVisibility() == View.VISIBLE);
            assertEquals("Old Forge Farmer", db.getScarecrow(1).getName());
        } finally {
            // Released in finally so the pipe is written, and the blocked read ends, even when an
            // assertion above fails.
            release.countDown();
        }
        awaitFetch(activity, before);

        Scarecrow s = db.getScarecrow(1);
        assertEquals("Old Forge Smith", s.getName());
        assertEquals("A farmer", s.getGuess());
        assertTrue(s.isFavourite());
        assertEquals("Lych Gate Lifeguard", db.getScarecrow(21).getName());
        // changedData gave the twentieth scarecrow id 21, so id 20 is gone and the count stays 20.
        assertNull(db.getScarecrow(20));
        assertEquals(20, db.getScarecrowCount());
        // The answers were written as A vet then A judge, so they come back reordered, here
        // alphabetically.
        assertEquals(List.of("A judge", "A vet"), db.getPossibleAnswers("Jobs"));
        // ShadowCloseGuard collects errors for resources that were never closed; any error
        // mentioning Cursor fails the test.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse("a cursor was left open", String.valueOf(open.getMessage()).contains("Cursor"));
        }
    }

    @Test
    public void throttledWithinHourUnlessForcedAndForcedFetchSendsStoredUuid() throws Exception {
        StandIns.writeData(changedData(NEW_UUID));
        int before = requests();
        awaitFetch(start(), before);
        // A second start inside the hour makes no request of its own. Only the long click on the
        // map button forces one, so the count rises by exactly one.
        MainActivity second = start();
        second.findViewById(R.id.button_map).performLongClick();
        awaitFetch(second, before + 1);
        Thread.sleep(300);
        assertEquals(before + 2, requests());
        assertEquals("uuid=" + NEW_UUID, StandIns.server.lastScarecrowsQuery());
        StandIns.context().getSharedPreferences("SCARECROW", 0).edit()
                .putLong("lastAttempt", System.currentTimeMillis() - 3_660_000).commit();
        awaitFetch(start(), before + 2);
    }

    @Test
    public void storedUuidIsSentAndNotModifiedLeavesData() throws Exception {
        StandIns.writeData(changedData(SEEDED_UUID));
        int before = requests();
        awaitFetch(start(), before);
        assertEquals("uuid=" + SEEDED_UUID, StandIns.server.lastScarecrowsQuery());
        assertEquals("Old Forge Farmer", db.getScarecrow(1).getName());
        assertEquals(6, db.getPossibleAnswers("Jobs").size());
    }

    @Test
    public void serverErrorLeavesDataAndHidesRefreshingText() throws Exception {
        Files.delete(StandIns.dataFile);
        int before = requests();
        awaitFetch(start(), before);
        assertEquals(20, db.getScarecrowCount());
        assertEquals("Old Forge Farmer", db.getScarecrow(1).getName());
        assertEquals(6, db.getPossibleAnswers("Jobs").size());
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int requests() {
        return StandIns.server.requestCount("/app/scarecrows");
    }

    private static void awaitFetch(MainActivity activity, int before) throws InterruptedException {
        View text = activity.findViewById(R.id.textViewRefreshingScarecrows);
        waitFor(() -> requests() > before && text.getVisibility() == View.INVISIBLE);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            int n = requests();
            shadowOf(Looper.getMainLooper()).idle();
            // The count is sampled before and after idling, so the wait only ends when idling
            // started no new request and the app has settled.
            if (condition.getAsBoolean() && requests() == n) {
                return;
            }
            Thread.sleep(20);
        }
        // 500 rounds with 20 ms sleeps give about ten seconds before failing.
        throw new AssertionError("timed out");
    }

    private static String changedData(String uuid) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = (ObjectNode) mapper.readTree(StandIns.bundledData());
        // The edits rename scarecrow 1, give the twentieth scarecrow (index 19) id 21 and a new
        // name, and replace the second category's answers with two. The assertions treat that
        // category as Jobs.
        root.put("uuid", uuid);
        ((ObjectNode) root.get("scarecrows").get(0)).put("name", "Old Forge Smith");
        ((ObjectNode) root.get("scarecrows").get(19)).put("id", 21).put("name", "Lych Gate Lifeguard");
        ((ObjectNode) root.get("categories").get(1)).putArray("answers").add("A vet").add("A judge");
        return mapper.writeValueAsString(root);
    }
}
