package com.pelderia.harveyscarecrowtrail;

/**
 * Told when a ScarecrowDialog goes away, so the caller can refresh what shows that scarecrow.
 */
public interface ScarecrowDialogListener {
    void onScarecrowDialogDismissed(int scarecrowId);
}
