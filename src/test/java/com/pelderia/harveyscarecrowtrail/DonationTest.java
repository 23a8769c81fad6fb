/*
 * Robolectric tests of donations. Buttons on MainActivity open ScarecrowMap, ScarecrowListActivity
 * or InfoActivity, and the donate dialog, found by its donate_dialog tag, is driven by clicking
 * its amount buttons. PaidPurchase.handTo passes a paid purchase to a fresh DonationHandler. The
 * tests then check the stored donation flag, the toast, whether the dialog closed, and what the
 * map, list and dialog text show. Clicks with no purchase handed back must record nothing.
 */
package com.pelderia.harveyscarecrowtrail;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import androidx.fragment.app.*;
import com.android.billingclient.api.PaidPurchase;
import com.google.android.gms.maps.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonationTest {
    /**
     * Started through StandIns.startMainThrottled; its button clicks launch the other screens.
     */
    private MainActivity main;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
        main = StandIns.startMainThrottled();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends FragmentActivity> T start(int button, Class<T> type) {
        main.findViewById(button).performClick();
        // Robolectric only records started activities, so the recorded intent is built into a real
        // activity here.
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private ScarecrowMap openMap() {
        ScarecrowMap a = start(R.id.button_map, ScarecrowMap.class);
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle();
        return a;
    }

    private static Dialog dialog(FragmentActivity a) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("donate_dialog");
        // Null when no donate dialog is showing, which the tests use to check that a donation
        // closed it.
        return f == null ? null : f.getDialog();
    }

    private static int shown(Dialog d, int id) {
        return d.findViewById(id).getVisibility();
    }

    private static String text(Dialog d) {
        return "" + ((TextView) d.findViewById(R.id.textView_donation)).getText();
    }

    @Test
    public void unlockButtonDonationUnlocksEveryScarecrow() {
        ScarecrowMap a = openMap();
        Button unlock = a.findViewById(R.id.button_map_donate);
        assertEquals("Unlock 15 Scarecrows", unlock.getText().toString());
        unlock.performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        // Before the looper runs, the dialog shows its checking text with the amount buttons
        // hidden. After idling the check has finished and the buttons show.
        Dialog d = dialog(a);
        assertEquals(View.VISIBLE, shown(d, R.id.textView_checking_donation));
        assertEquals(View.GONE, shown(d, R.id.donation_buttons));
        idle();
        assertEquals(View.GONE, shown(d, R.id.textView_checking_donation));
        assertEquals(View.VISIBLE, shown(d, R.id.donation_buttons));

        d.findViewById(R.id.button_donate_10).performClick();
        idle();
        // The click only starts the purchase flow; handing the paid purchase to a new
        // DonationHandler for this activity completes it.
        PaidPurchase.handTo(new DonationHandler(a), "2024_10_pound_donation");
        idle();
        assertTrue(DonationHandler.hasDonationBeenMade(a));
        assertEquals("Thank you for your donation!", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(a));
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutMapDonate).getVisibility());
        assertEquals(23, map.getMarkers().size());
        ListView list = start(R.id.button_list, ScarecrowListActivity.class).findViewById(R.id.list_scarecrows);
        assertEquals(20, list.getAdapter().getCount());
    }

    @Test
    public void unpaidPurchaseRecordsNothingAndTrialStays() {
        // Set before the map opens so that a donation is required, as the isDonationRequired
        // assertion below confirms.
        Common.setMapElapsedTime(main, 181);
        ScarecrowMap a = openMap();
        a.findViewById(R.id.button_map_donate).performClick();
        idle();
        // Both amount buttons are clicked and no purchase is handed back, so nothing completes.
        for (int id : new int[] {R.id.button_donate_4, R.id.button_donate_10}) {
            dialog(a).findViewById(id).performClick();
            idle();
        }
        assertFalse(DonationHandler.hasDonationBeenMade(a));
        assertTrue(Common.isDonationRequired(a));
        assertNull(ShadowToast.getLatestToast());
        assertNotNull(dialog(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutMapDonate).getVisibility());
        assertEquals(8, map.getMarkers().size());
    }

    @Test
    public void infoScreenDialogThanksForEarlierDonation() {
        InfoActivity info = start(R.id.button_info, InfoActivity.class);
        info.findViewById(R.id.button_info_donate).performClick();
        idle();
        Dialog d = dialog(info);
        assertTrue(text(d).startsWith("Thank you for downloading the app!"));
        assertEquals(View.VISIBLE, shown(d, R.id.donation_buttons));
        assertEquals(View.GONE, shown(d, R.id.visit_website));

        d.findViewById(R.id.button_donate_4).performClick();
        idle();
        // A purchase made from the info screen is recorded, but the thank-you dialog stays open
        // rather than closing.
        PaidPurchase.handTo(new DonationHandler(info), "2024_4_pound_donation");
        idle();
        assertTrue(DonationHandler.hasDonationBeenMade(info));
        assertTrue(d.isShowing());
        ((DialogFragment) info.getSupportFragmentManager().findFragmentByTag("donate_dialog")).dismiss();
        idle();

        info.findViewById(R.id.button_info_donate).performClick();
        idle();
        // On reopening, the dialog switches to the previous-donation wording and shows the visit
        // website view.
        PaidPurchase.handTo(new DonationHandler(info), "2024_4_pound_donation");
        idle();
        d = dialog(info);
        assertTrue(text(d).startsWith("Thank you for your previous donation"));
        assertEquals(View.VISIBLE, shown(d, R.id.visit_website));
    }
}
