/*
 * Callbacks from DonateDialog for a completed donation and for cancelling the dialog.
 */
package com.pelderia.harveyscarecrowtrail;

public interface DonateDialogListener {
    void onDonationCompleted();

    void onDonateDialogCancelled();
}
