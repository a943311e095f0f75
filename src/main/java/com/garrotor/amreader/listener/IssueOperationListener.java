/*
 * MainActivity implements this and registers itself on its card. On downloadIssue, preview fetches
 * only the first page instead of the whole issue.
 */
package com.garrotor.amreader.listener;

import com.garrotor.android.core.model.Issue;

/**
 * What an issue card asks of the screen that shows it.
 */
public interface IssueOperationListener {
    void downloadIssue(Issue issue, boolean preview);

    void readIssue(Issue issue, boolean preview);

    void purchaseIssue(Issue issue);

    void subscribe(Issue issue);

    void onCoverClick(String issueId);
}
