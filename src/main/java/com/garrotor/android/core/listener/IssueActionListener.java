/*
 * MainActivity implements this for the issue screens it opens. Here openIssue, buyIssue and
 * subscribeIssue do the same work as the card's readIssue, purchaseIssue and subscribe.
 */
package com.garrotor.android.core.listener;

import com.garrotor.android.core.model.Issue;
import com.garrotor.android.core.model.Story;

/**
 * What the issue screen asks of the screen that shows it.
 */
public interface IssueActionListener {
    void downloadIssue(Issue issue, boolean preview);

    void openIssue(Issue issue, boolean preview);

    void buyIssue(Issue issue);

    void subscribeIssue(Issue issue);

    void viewStory(Story story);
}
