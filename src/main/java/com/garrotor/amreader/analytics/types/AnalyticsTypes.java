/*
 * Namespace holding one nested enum of screen constants.
 */
package com.garrotor.amreader.analytics.types;

public class AnalyticsTypes {
    public enum AnalyticsScreen {
        Preview, IssueSubscribe
    }
}
