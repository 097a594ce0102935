package com.ralnevia.android;

/**
 * App-wide constants.
 */
public class AppConstants {

    /**
     * The one notification that shows the upload progress of RemarkPostService while it runs in
     * the foreground; above the 1..1024 ids its failure notifications draw.
     */
    public static final int UPLOAD_NOTIFICATION_ID = 1025;
}
