/*
 * Robolectric test of a first MainActivity start. It waits for the /app/scarecrows request and for
 * the refreshing text to hide, then checks the uuid sent and the seeded database. It also checks
 * that each main button starts its screen, and that a second start after the first is destroyed
 * leaves the count unchanged.
 */
package com.pelderia.harveyscarecrowtrail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
    }

    @Test
    public void firstStartSeedsDatabaseAndButtonsOpenScreens() throws InterruptedException {
        int requests = StandIns.server.requestCount("/app/scarecrows");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The start asks the stand-in data service, which has nothing newer than the bundled data.
        View refreshing = activity.findViewById(R.id.textViewRefreshingScarecrows);
        // Polls up to 500 times, 20 ms apart, until a new request is counted and the refreshing
        // text is no longer visible. Each round idles the main looper so posted UI updates run.
        for (int i = 0; i < 500 && (StandIns.server.requestCount("/app/scarecrows") == requests
                || refreshing.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("uuid=3f1c2a9e-5b7d-4c1e-9a2f-6d8e0b4c7a11", StandIns.server.lastScarecrowsQuery());
        ScarecrowDatabase db = ScarecrowDatabase.getInstance(activity);
        assertEquals(20, db.getScarecrowCount());
        assertEquals(6, db.getPossibleAnswers("Jobs").size());

        // Advances the main looper's clock by ten seconds so delayed posts run before
        // button_wrapper is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_wrapper).getVisibility());

        int[] buttons = {R.id.button_map, R.id.button_list, R.id.button_submit, R.id.button_info};
        Class<?>[] screens = {ScarecrowMap.class, ScarecrowListActivity.class, SubmitEntryActivity.class, InfoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        controller.pause().stop().destroy();
        // A second start must not seed again; a duplicate insert would raise the count above 20.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(20, db.getScarecrowCount());
    }
}
