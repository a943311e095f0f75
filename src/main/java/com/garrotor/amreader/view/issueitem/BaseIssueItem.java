/*
 * Abstract card view for one issue that separates building the views from binding data. Every
 * constructor inflates and wires views through the initViews and bindListeners hooks. bindData
 * later stores the issue, download manager and image loader, then calls bindIssue and updateState.
 * Subclasses keep issueState current in updateState so their listeners can branch on it, and the
 * shared fabButton shows download progress.
 */
package com.garrotor.amreader.view.issueitem;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.garrotor.amreader.listener.IssueOperationListener;
import com.garrotor.android.core.download.DownloadManager;
import com.garrotor.android.core.download.DownloadManager.DownloadState;
import com.garrotor.android.core.model.Issue;
import com.nostra13.universalimageloader.core.ImageLoader;

import mbanje.kurt.fabbutton.FabButton;

public abstract class BaseIssueItem extends CardView {

    protected ImageLoader imageLoader;
    protected IssueOperationListener operationListener;
    protected Issue issue;
    protected FabButton fabButton;
    /**
     * Holds the last state a subclass's updateState read from the download manager; it is null
     * until that first happens.
     */
    protected DownloadState issueState;
    protected boolean viewsReady = false;
    protected DownloadManager downloadManager;

    public BaseIssueItem(Context context) {
        super(context);
        setup(context);
    }

    public BaseIssueItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public BaseIssueItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Runs from the superclass constructor, before subclass field initializers. Any subclass field
     * assigned in initViews or bindListeners must therefore have no initializer, or the
     * initializer would overwrite it afterwards.
     */
    private void setup(Context context) {
        initViews(context);
        bindListeners();
    }

    /**
     * The fields are assigned before bindIssue and updateState because those hooks read issue and
     * downloadManager.
     */
    public void bindData(Issue issue, DownloadManager downloadManager, ImageLoader imageLoader) {
        this.issue = issue;
        this.downloadManager = downloadManager;
        this.imageLoader = imageLoader;

        bindIssue(issue);
        updateState("bindData", false);
    }

    public void setOnIssueOperation(IssueOperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public String getIssueId() {
        // Returns an empty string until bindData supplies an issue.
        return issue == null ? "" : issue.getIssueId();
    }

    public void showProgress(String key, int maximum, int progress) {
        fabButton.setVisibility(View.VISIBLE);
        // Converts to a percentage with integer math: progress 50 of maximum 200 gives 50*100/200
        // = 25. maximum must be non-zero.
        fabButton.setProgress(progress * 100 / maximum);
    }

    public void updateDownloadProgress(int event, String key, int max, int progress) {
        // Event 2 only advances the bar; any other event also makes the button visible first.
        if (event == 2) {
            Log.e("BaseItem", "updateDownloadProgress, max=" + max + ", cur=" + progress + " " + progress * 100 / max);
            fabButton.setProgress(progress * 100 / max);

        } else {
            Log.e("BaseItem", "updateDownloadProgress, id=" + key);
            fabButton.setVisibility(View.VISIBLE);
            fabButton.setProgress(progress * 100 / max);
        }
    }

    protected abstract void bindListeners();

    public abstract void reset();

    protected abstract void initViews(Context context);

    protected abstract void bindIssue(Issue issue);

    public abstract void setLayout(Point viewportSize);

    public abstract void updateState(String info, boolean isForceStart);
}
