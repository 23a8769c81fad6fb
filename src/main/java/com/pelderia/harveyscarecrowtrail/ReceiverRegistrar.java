/*
 * Isolates the registerReceiver call that takes receiver flags behind an API 33 requirement, so
 * callers reach it only after their own version check, as DonateDialog does.
 */
package com.pelderia.harveyscarecrowtrail;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

final class ReceiverRegistrar {
    private ReceiverRegistrar() {
    }

    @RequiresApi(api = 33)
    static Intent registerReceiver(FragmentActivity activity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return activity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }
}
