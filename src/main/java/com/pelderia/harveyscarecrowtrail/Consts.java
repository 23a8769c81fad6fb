/*
 * Shared constants: the scarecrow ids shown without a donation, the log tag, handler message codes
 * for scarecrow download progress, and status codes for sending an entry.
 */
package com.pelderia.harveyscarecrowtrail;

public class Consts {

    public static final Integer[] SCARECROWS_VISIBLE_WITHOUT_DONATION = new Integer[] {13, 16, 4, 10, 2};

    public static final String LOG_TAG = "Scarecrow";

    // Messages to handle downloading scarecrows
    public static final int MSG_SCARECROW_DOWNLOAD_STARTED = 101;
    public static final int MSG_SCARECROW_DOWNLOAD_FINISHED = 102;

    public static final int ENTRY_SEND_STARTED = 1;
    public static final int ENTRY_SENT_SUCCESSFULLY = 2;
    public static final int ENTRY_SEND_FAILED = 3;

}
