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
        StandIns.throttleRefresh();
    }

    @Test
    public void firstStartSeedsDatabaseAndButtonsOpenScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ScarecrowDatabase db = ScarecrowDatabase.getInstance(activity);
        assertEquals(20, db.getScarecrowCount());
        assertEquals(6, db.getPossibleAnswers("Jobs").size());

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
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(20, db.getScarecrowCount());
    }
}
