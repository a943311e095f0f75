/*
 * Creates one shared instance lazily under a lock and writes every tracked event as a single info
 * line tagged with the class's simple name.
 */
package com.garrotor.amreader.analytics;

import android.util.Log;

/**
 * Records the app's events in the log; no analytics service is called.
 */
public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();
    private static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackIssueAction(String category, String label, String issueId, String action) {
        // E.g. issue 7 with action open, category Preview and label cover logs "issue 7 open
        // Preview|cover".
        Log.i(TAG, "issue " + issueId + " " + action + " " + category + "|" + label);
    }

    public void trackButtonClick(String button, String action, String screen, String category, String label,
                                 String value, String issueId) {
        Log.i(TAG, "click " + button + " " + action + " on " + screen + " issue " + issueId + " "
                + category + "|" + label + "|" + value);
    }
}
