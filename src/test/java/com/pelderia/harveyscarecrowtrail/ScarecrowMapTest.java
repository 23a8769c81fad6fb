/*
 * Drives the trail map screen, opened from the launch screen's map button, checking marker icons,
 * camera start, the info window, filter choices and the trial limits that swap the scarecrow
 * dialog for the donation dialog. The map is taken from the SupportMapFragment's async callback
 * and read through marker tags such as "scarecrow 13" and "poi 0". Time is controlled with idle,
 * which moves the main looper clock forward so elapsed map time can build up. Dialogs are
 * inspected and dismissed by tap, so each tap starts with none open.
 */
package com.pelderia.harveyscarecrowtrail;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import androidx.fragment.app.*;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ScarecrowMapTest {
    private MainActivity main;
    private ScarecrowDatabase db;
    private ActivityController<ScarecrowMap> ctl;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
        main = StandIns.startMainThrottled();
        db = ScarecrowDatabase.getInstance(main);
        // Fixtures: 13 guessed and favourite, 16 favourite only, 4 guessed only; 2 and 10 stay
        // untouched, as the icon names in the first test reflect.
        mark(13, "Pirate", true);
        mark(16, null, true);
        mark(4, "Chef", false);
    }

    /**
     * Moves the main looper clock on by s seconds and runs what falls due; idle(0) only runs
     * pending work.
     */
    static void idle(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private void mark(int id, String guess, boolean fav) {
        Scarecrow s = db.getScarecrow(id);
        s.setGuess(guess);
        s.setFavourite(fav);
        db.updateScarecrow(s);
    }

    private static String text(View v, int id) {
        return "" + ((TextView) v.findViewById(id)).getText();
    }

    private ScarecrowMap open() {
        main.findViewById(R.id.button_map).performClick();
        ctl = Robolectric.buildActivity(ScarecrowMap.class, shadowOf(main).getNextStartedActivity()).setup();
        ScarecrowMap a = ctl.get();
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle(0);
        return a;
    }

    /**
     * Maps each marker tag to its icon resource name minus the first 7 characters, so
     * marker_resident_guessed becomes resident_guessed; TreeMap sorts tags as strings, which puts
     * scarecrow 10 before scarecrow 2 in the expected text.
     */
    private Map<String, String> icons() {
        Map<String, String> icons = new TreeMap<>();
        for (Marker m : map.getMarkers())
            icons.put((String) m.getTag(), main.getResources().getResourceEntryName(m.getIcon().getResourceId()).substring(7));
        return icons;
    }

    private Marker marker(int id) {
        // Returns null when no marker has that tag.
        for (Marker m : map.getMarkers()) if (("scarecrow " + id).equals(m.getTag())) return m;
        return null;
    }

    private String tap(int id) {
        // Calls the info window click listener directly, then records the tag of a dialog fragment
        // it opened and dismisses it; null means no dialog, and with several the last one found
        // wins.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(id));
        idle(0);
        String tag = null;
        for (Fragment f : ctl.get().getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) {
                tag = f.getTag();
                ((DialogFragment) f).dismiss();
            }
        idle(0);
        return tag;
    }

    @Test
    public void mapButtonOpensMap() {
        ScarecrowMap a = open();
        // Opening the map shows exactly one dialog; the reopen check below counts on it not coming
        // back.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("{poi 0=poi, poi 1=poi, poi 2=poi, scarecrow 10=resident, scarecrow 13=resident_favourite_guessed,"
                + " scarecrow 16=resident_favourite, scarecrow 2=resident, scarecrow 4=resident_guessed}", icons().toString());
        assertEquals(16f, map.getCamera().getZoom(), 0f);
        assertEquals(new LatLng(51.382988, -2.662354), map.getCamera().getTarget());
        Marker m = marker(13);
        m.showInfoWindow();
        View w = m.getInfoWindowView();
        assertEquals(db.getScarecrow(13).getName(), text(w, R.id.textView_scarecrow_title));
        assertEquals("Your guess: Pirate", text(w, R.id.textView_scarecrow_your_guess));
        assertEquals("scarecrow_dialog", tap(13));
        // -1 is PackageManager.PERMISSION_DENIED, so both requested permissions are refused, which
        // must give the toast.
        var req = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {-1, -1});
        assertEquals("Location permission not granted, can't show your current location", ShadowToast.getTextOfLatestToast());
        // A new map screen must not show the opening dialog again: the shown dialog count stays
        // where it was.
        ctl.pause().stop().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        open();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void filterChoicesLeaveMatchingMarkers() {
        ScarecrowMap a = open();
        a.findViewById(R.id.button_filter_by).performClick();
        Spinner spinner = a.findViewById(R.id.spinner_list_filter);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        String[][] cases = {{"Show guessed", "13 4"}, {"Show not guessed", "10 16 2"},
                {"Show favourites", "13 16"}, {"Show all", "10 13 16 2 4"}};
        for (String[] c : cases) {
            // Picks by label, not position, so the spinner's order doesn't matter; POI markers
            // stay under every filter.
            for (int i = 0; i < spinner.getCount(); i++) if (c[0].equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
            idle(0);
            // c[1] "13 4" expands to [poi 0, poi 1, poi 2, scarecrow 13, scarecrow 4]; the label
            // is the failure message.
            assertEquals(c[0], "[poi 0, poi 1, poi 2, scarecrow " + c[1].replace(" ", ", scarecrow ") + "]",
                    icons().keySet().toString());
        }
    }

    @Test
    public void fiveGuessedOrPhotographedEndTrialUnlessDonated() {
        // With 13, 4, 16 and 10 guessed, four count, so tapping 2 still opens its dialog.
        mark(16, "Vet", true);
        mark(10, "Vet", false);
        open();
        assertEquals("scarecrow_dialog", tap(2));
        Scarecrow s = db.getScarecrow(2);
        // A photo on 2, still unguessed, makes the fifth, so the next tap gives the donation
        // dialog.
        s.setImage("/photo.jpg");
        db.updateScarecrow(s);
        assertEquals("donate_dialog", tap(2));
        // A purchased donation stored in preferences brings the scarecrow dialog back with nothing
        // else changed; the next tap reads it at once.
        main.getSharedPreferences(DonationHandler.DONATION_PREFS, 0).edit()
                .putString(DonationHandler.DONATION_PREF_SKU_PURCHASED, "2024_10_pound_donation").commit();
        assertEquals("scarecrow_dialog", tap(2));
    }

    @Test
    public void timeOnMapEndsTrial() {
        open();
        // Three minutes on the map is still allowed: elapsed time is 180 and the scarecrow dialog
        // opens.
        idle(180);
        assertEquals(180, Common.getMapElapsedTime(main));
        assertEquals("scarecrow_dialog", tap(2));
        // Paused time isn't counted: 30 s while paused leave the total at 180.
        ctl.pause();
        idle(30);
        assertEquals(180, Common.getMapElapsedTime(main));
        ctl.resume();
        // One more second after resuming reaches 181, so the donation dialog appears.
        idle(1);
        assertEquals(181, Common.getMapElapsedTime(main));
        assertEquals("donate_dialog", tap(2));
    }
}
