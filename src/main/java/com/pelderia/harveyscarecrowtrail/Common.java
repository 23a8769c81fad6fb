/*
 * Stores map usage counters in the private "SCARECROW" preferences file and uses them, with the
 * database count and the donation record, to decide whether the donate prompt is due. It also
 * builds and shows the donate and scarecrow dialogs. isDonationRequired reads the value written by
 * setMapElapsedTime, so callers must keep that value current for the time limit to apply.
 */
package com.pelderia.harveyscarecrowtrail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public class Common {

    private static final String MAP_ELAPSED_TIME_PARAM = "mapElapsedTime2021";
    private static final String MAP_LAUNCH_COUNT_PARAM = "mapLaunchCount2021";

    /**
     * Compared with a strict greater-than: a stored elapsed time of 180 is still free, while 181
     * requires a donation.
     */
    public static final int MAP_FREE_TIME_LIMIT = 180;

    public static int getMapElapsedTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SCARECROW", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(MAP_ELAPSED_TIME_PARAM, 0);
    }

    public static void setMapElapsedTime(Context context, int mapElapsedTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SCARECROW", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(MAP_ELAPSED_TIME_PARAM, mapElapsedTime).apply();
    }

    public static void incrementMapLaunchCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SCARECROW", Context.MODE_PRIVATE);
        int mapLaunchCount = sharedPreferences.getInt(MAP_LAUNCH_COUNT_PARAM, 0);
        sharedPreferences.edit().putInt(MAP_LAUNCH_COUNT_PARAM, mapLaunchCount + 1).apply();
    }

    /**
     * Either trigger alone is enough: an elapsed time of 50 with 5 guessed-or-photographed
     * scarecrows still returns true. A recorded donation overrides both triggers.
     */
    public static boolean isDonationRequired(Context context) {
        boolean donationRequired = (Common.getMapElapsedTime(context) > MAP_FREE_TIME_LIMIT)
                || (ScarecrowDatabase.getInstance(context).getGuessedOrImageTakenCount() >= 5);

        if (donationRequired && DonationHandler.hasDonationBeenMade(context)) {
            donationRequired = false;
        }
        return donationRequired;
    }

    public static void launchDonationDialog(FragmentManager fragmentManager) {
        DonateDialog donateDialog = new DonateDialog();
        donateDialog.show(fragmentManager, "donate_dialog");
    }

    /**
     * The id travels in the fragment arguments under "scarecrowId", while the listener is set
     * directly on the instance and is not part of that Bundle.
     */
    public static void launchScarecrowDialog(FragmentManager fragmentManager, int scarecrowId, ScarecrowDialogListener scarecrowDialogListener) {
        ScarecrowDialog scarecrowDialog = new ScarecrowDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("scarecrowId", scarecrowId);
        scarecrowDialog.setArguments(arguments);
        scarecrowDialog.setListener(scarecrowDialogListener);
        scarecrowDialog.show(fragmentManager, "scarecrow_dialog");

    }

}
