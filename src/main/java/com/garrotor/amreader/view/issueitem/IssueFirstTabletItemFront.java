/*
 * Card for the leading issue in a tablet row, with a cover, a progress button, a name, a scrolling
 * description and two buttons. The primary button's label and target follow the download state;
 * the other button subscribes. updateState asks the download manager for the issue's state, stores
 * it in issueState and redraws both buttons and the progress button to match. The click listeners
 * and performMainAction then branch on that stored state to download, read, buy, cancel or delete.
 * setSizes supplies gap, offset and trim before setLayout sizes the card to span three viewport
 * widths. bindData must run before any state update or tap.
 */
package com.garrotor.amreader.view.issueitem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.garrotor.amreader.analytics.Analytics;
import com.garrotor.amreader.analytics.types.AnalyticsTypes.AnalyticsScreen;
import com.garrotor.amreader.customizeView.TextViewCustomFont;
import com.garrotor.amreader.util.IssueActionHelper;
import com.garrotor.android.core.download.DownloadManager.DownloadState;
import com.garrotor.android.core.util.DeviceUtils;
import com.garrotor.android.core.model.Issue;
import com.garrotor.android.core.model.PDFPage;
import com.garrotor.android.core.model.Section;
import com.garrotor.android.core.model.Story;
import com.garrotor.app1345.R;
import com.squareup.picasso.Picasso;

import mbanje.kurt.fabbutton.FabButton;

public class IssueFirstTabletItemFront extends BaseIssueItem {
    private final static String TAG = IssueFirstTabletItemFront.class.getSimpleName();
    protected ViewGroup rootLayout;
    protected ViewGroup thumbContainer;
    protected ImageView thumbImage;
    protected ImageView thumbImageAbove;
    protected TextViewCustomFont issueNameView;
    private TextViewCustomFont descriptionView;
    public ScrollView scrollContent;
    private CardView leftButton;
    private CardView rightButton;
    protected TextViewCustomFont leftButtonText;
    protected TextViewCustomFont rightButtonText;
    /**
     * gap, offsetX and trim stay zero until setSizes sets them; setLayout reads all three.
     */
    private int gap = 0;
    private int offsetX = 0;
    private int trim = 0;

    public IssueFirstTabletItemFront(Context context) {
        super(context);
    }

    public IssueFirstTabletItemFront(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueFirstTabletItemFront(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_issue_first_view_front, this);
        rootLayout = (ViewGroup) this.findViewById(R.id.layout_root_view_first_tablet_item);
        thumbContainer = (ViewGroup) this.findViewById(R.id.layout_container_thumb);
        thumbImage = (ImageView) findViewById(R.id.img_thumb_issue);
        thumbImageAbove = (ImageView) findViewById(R.id.img_thumb_issue_above);
        issueNameView = (TextViewCustomFont) this.findViewById(R.id.tv_issue_name);
        descriptionView = (TextViewCustomFont) this.findViewById(R.id.tv_issue_description);
        fabButton = (FabButton) findViewById(R.id.determinate);
        scrollContent = (ScrollView) findViewById(R.id.scroll_middle_content);
        // Before Lollipop, this stops the parent from intercepting touches that start in the
        // description, so the description can scroll inside the card. Returning false lets the
        // ScrollView still handle the event itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scrollContent.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
        viewsReady = true;

        leftButton = (CardView) findViewById(R.id.card_left_button);
        rightButton = (CardView) findViewById(R.id.card_right_button);
        // Both cards contain a label with the same id, so each label is looked up inside its own
        // card rather than in the whole view.
        leftButtonText = (TextViewCustomFont) leftButton.findViewById(R.id.btn_front_in);
        rightButtonText = (TextViewCustomFont) rightButton.findViewById(R.id.btn_front_in);

        // Text sizes and colours are applied only after the buttons are found, because both
        // methods dereference them.
        applyTextSizes();

        initButtonStyles();

    }

    /**
     * The primary button starts white with black text and the subscribe button red with white
     * text; updateState fills in the primary label later.
     */
    private void initButtonStyles() {
        leftButton.setCardBackgroundColor(Color.WHITE);
        leftButtonText.setTextColor(Color.BLACK);

        rightButton.setCardBackgroundColor(Color.RED);
        rightButtonText.setTextColor(Color.WHITE);
        rightButtonText.setText(getResources().getString(R.string.btnSubscribe));
    }

    private void applyTextSizes() {
        boolean onTablet = DeviceUtils.isTablet(getContext());

        // Phones get a 13 sp label, since setTextSize with one argument takes sp; tablets keep the
        // size from the layout.
        if (!onTablet) {
            leftButtonText.setTextSize(13);
            rightButtonText.setTextSize(13);
        }
    }

    @Override
    protected void bindListeners() {
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves the cover, its overlay and the progress button, so it checks
                // the view id. A tap while downloading cancels the download; in any other state it
                // is passed on as a cover click, which needs the issue set by bindData.
                if (v.getId() == R.id.img_thumb_issue || v.getId() == R.id.img_thumb_issue_above || v.getId() == R.id.determinate) {
                    Log.d(TAG, "Issue state:  " + issueState);
                    if (issueState == DownloadState.STATE_DOWNLOADING) {
                        IssueActionHelper.cancelDownload(getContext(), issue, operationListener, downloadManager, true);
                    } else {
                        Log.d(TAG, "Do nothing when tap on cover image with state:  " + issueState);
                        if (operationListener != null) {
                            operationListener.onCoverClick(issue.getIssueId());
                        }
                    }
                }
            }
        };
        fabButton.setOnClickListener(listener);
        thumbImage.setOnClickListener(listener);
        thumbImageAbove.setOnClickListener(listener);

        OnLongClickListener longClickListener = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press cancels an active download or deletes a downloaded issue or
                // preview; in other states it only logs.
                if (issueState == DownloadState.STATE_DOWNLOADING) {
                    IssueActionHelper.cancelDownload(getContext(), issue, operationListener, downloadManager, true);
                    Log.d(TAG, "CURRENT STATE AFTER DELETE " + issueState);
                } else if (issueState == DownloadState.STATE_DOWNLOADED || issueState == DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW
                        || issueState == DownloadState.STATE_PURCHASE_DOWNLOADED_PREVIEW) {
                    IssueActionHelper.deleteIssue(getContext(), issue, operationListener, downloadManager);
                } else {
                    Log.d(TAG, "Do nothing when long tap " + issueState);
                }
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire.
                return true;
            }
        };
        thumbImage.setOnLongClickListener(longClickListener);
        thumbImageAbove.setOnLongClickListener(longClickListener);

        setupButtonListeners();
    }

    private void setupButtonListeners() {

        // Has the same branches as performMainAction, so the two must be changed together to keep
        // the button and that entry point in step.
        OnClickListener leftListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (operationListener != null) {
                    // Download and download-preview states start a full download, then call
                    // updateState so the card shows whatever state the download manager now
                    // reports.
                    if (issueState == DownloadState.STATE_DOWNLOAD || issueState == DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW
                            || issueState == DownloadState.STATE_DOWNLOAD_PREPARING_PREVIEW || issueState == DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW) {
                        Analytics.getInstance().trackIssueAction(null, null, issue.getIssueId(), "started");
                        operationListener.downloadIssue(issue, false);
                        updateState("btnFist IssueFirstTablet Item", false);
                    } else if (issueState == DownloadState.STATE_DOWNLOADED || issueState == DownloadState.STATE_DOWNLOADING) {
                        Analytics.getInstance().trackIssueAction(null, null, issue.getIssueId(), "started");
                        operationListener.readIssue(issue, false);
                    } else if (issueState == DownloadState.STATE_PURCHASE || issueState == DownloadState.STATE_PURCHASE_DOWNLOADED_PREVIEW
                            || issueState == DownloadState.STATE_PURCHASE_PREPARING_PREVIEW || issueState == DownloadState.STATE_PURCHASE_DOWNLOADING_PREVIEW) {
                        operationListener.purchaseIssue(issue);
                        Analytics.getInstance().trackButtonClick("btn_buy", "buy", AnalyticsScreen.Preview.toString(), null, null, null, issue.getIssueId());
                    }
                }
            }
        };

        // Set on both the card and its label so a tap anywhere on the button is handled.
        leftButton.setOnClickListener(leftListener);
        leftButtonText.setOnClickListener(leftListener);

        OnClickListener rightListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribe works in every state and does nothing when no listener is set.
                if (operationListener != null) {
                    operationListener.subscribe(issue);
                    Analytics.getInstance().trackButtonClick("btn_subscribe", "btn_subscribe", AnalyticsScreen.IssueSubscribe.toString(), null, null, null, issue.getIssueId());
                }
            }
        };

        rightButton.setOnClickListener(rightListener);
        rightButtonText.setOnClickListener(rightListener);
    }

    @Override
    public void reset() {

    }

    /**
     * Stores the spacing values first because setLayout reads them. Calling setLayout alone uses
     * whatever was stored last, which is zero at first.
     */
    public void setSizes(Point size, int gap, int offsetX, int trim) {
        this.gap = gap;
        this.offsetX = offsetX;
        this.trim = trim;
        setLayout(size);
    }

    @Override
    public void setLayout(Point viewportSize) {
        setX(offsetX);
        // The width spans three viewports plus the two gaps between them, less trim: with x 300,
        // gap 10 and trim 40 it is 900 + 20 - 40 = 880.
        rootLayout.getLayoutParams().width = viewportSize.x * 3 + gap * 2 - trim;
        rootLayout.getLayoutParams().height = viewportSize.y;
        thumbContainer.getLayoutParams().height = viewportSize.y;
        // The cover width is the height less 20, divided by the constant: a height of 700 gives
        // 680 / 1.3556582 ≈ 501.6, truncated to 501.
        thumbContainer.getLayoutParams().width = (int) ((viewportSize.y - 20) / 1.3556582f);

    }

    @Override
    protected void bindIssue(Issue issue) {
        if (issue != null) {
            // fit() sizes the request to the image view and centerCrop fills it, with the
            // placeholder shown until the cover loads.
            Picasso.with(thumbImage.getContext()).load(issue.getCoverUrl()).fit().placeholder(R.drawable.ic_default_img).centerCrop().into(thumbImage);

            issueNameView.setText(issue.getName());

            // A null description leaves the text the view already shows.
            if (issue.getDescription() != null) {
                descriptionView.setText(issue.getDescription());
            }
            Log.e(TAG, "is Preview: " + issue.isPreview());
        }

    }

    private void setButtonEnabled(CardView button, boolean enabled) {
        // The label has a click listener of its own, so it is enabled with its card.
        button.findViewById(R.id.btn_front_in).setEnabled(enabled);
        // A disabled button is dimmed to 30% opacity as well as made unclickable.
        if (enabled) {
            button.setEnabled(true);
            button.setAlpha(1f);
        } else {
            button.setEnabled(false);
            button.setAlpha(.3f);
        }
    }

    @Override
    public void updateState(final String info, boolean isForceStart) {

        // The subscribe button is reset to visible and enabled first, so every state starts from
        // that; the branches below may set it again.
        showSubscribeState();
        // Requires bindData to have run, because issue and downloadManager are dereferenced here.
        issueState = downloadManager.getState(issue.getIssueId(), issue.getAccessType());

        Log.e(TAG, TAG + "issue " + issue.getName() + ", curState=" + issueState + "info: " + info);

        // While preparing, the primary action is disabled and the progress button fades in showing
        // an indeterminate spinner.
        if (issueState == DownloadState.STATE_PREPARING || issueState == DownloadState.STATE_DOWNLOAD_PREPARING_PREVIEW ||
                issueState == DownloadState.STATE_PURCHASE_PREPARING_PREVIEW) {

            setButtonEnabled(leftButton, false);
            setButtonEnabled(rightButton, true);

            fabButton.resetIcon();
            fadeIn(fabButton);
            fabButton.setIndeterminate(true);
            fabButton.showProgress(true);
        } else if (issueState == DownloadState.STATE_DOWNLOADING) {
            if (issue != null) {
                Log.e(TAG, "STATE_DOWNLOADING issue id: " + issue.getIssueId() + "|" + issue.getName());
                if (issue.getPdfPages() != null && !issue.getPdfPages().isEmpty()) {
                    for (PDFPage pdfPage : issue.getPdfPages()) Log.e(TAG, "issue pdf: " + pdfPage);
                } else
                    Log.e(TAG, "issue pdf : null");
                if (issue.getSections() != null && !issue.getSections().isEmpty()) {
                    for (Section section : issue.getSections()) {
                        Log.e(TAG, "issue Section: " + section);
                        if (section.getStories() != null && !section.getStories().isEmpty()) {
                            for (Story story : section.getStories()) Log.e(TAG, "issue story: " + story);
                        }
                    }
                } else
                    Log.e(TAG, "issue Section: null");
            }
            showViewState();
            setButtonEnabled(rightButton, true);
            setButtonEnabled(leftButton, true);
            fabButton.setVisibility(View.VISIBLE);
            fabButton.setIndeterminate(false);
            fabButton.showProgress(true);
            fabButton.setProgress(0);
        } else if (issueState == DownloadState.STATE_DOWNLOADED) {
            if (issue != null) {
                Log.e(TAG, "STATE_DOWNLOADED issue id: " + issue.getIssueId() + "|" + issue.getName());
                if (issue.getPdfPages() != null && !issue.getPdfPages().isEmpty()) {
                    for (PDFPage pdfPage : issue.getPdfPages()) Log.e(TAG, "issue pdf: " + pdfPage);
                } else
                    Log.e(TAG, "issue pdf: null");
                if (issue.getSections() != null && !issue.getSections().isEmpty()) {
                    for (Section section : issue.getSections()) {
                        Log.e(TAG, "issue Section: " + section);
                        if (section.getStories() != null && !section.getStories().isEmpty()) {
                            for (Story story : section.getStories()) Log.e(TAG, "issue story: " + story);
                        }
                    }
                } else
                    Log.e(TAG, "issue Section: null");
            }
            setButtonEnabled(rightButton, true);
            setButtonEnabled(leftButton, true);

            showViewState();

            // Only a progress button that is showing is completed. After 2000 ms it fades out, and
            // its icon is then reset.
            if (fabButton.getVisibility() == View.VISIBLE) {
                fabButton.onProgressCompleted();
                fabButton.showProgress(false);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "STATE_DOWNLOAD_DOWNLOADED FabButton resetIcon");
                        fadeOut(fabButton);
                    }
                }, 2000);
            }
        } else if (issueState == DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW || issueState == DownloadState.STATE_PURCHASE_DOWNLOADING_PREVIEW) {
            // Preview downloads choose the primary label by their download or purchase prefix and
            // keep the progress button visible at 0.
            if (issueState == DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW) showDownloadState(false);
            else showBuyNowState(false);

            fabButton.setVisibility(View.VISIBLE);
            fabButton.setIndeterminate(false);
            fabButton.showProgress(true);
            fabButton.setProgress(0);
        } else if (issueState == DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW || issueState == DownloadState.STATE_PURCHASE_DOWNLOADED_PREVIEW) {
            if (issue != null) {
                Log.e(TAG, "STATE_DOWNLOAD_DOWNLOADED_PREVIEW/STATE_PURCHASE_DOWNLOADED_PREVIEW issue id: " + issue.getIssueId() + "|" + issue.getName());
                if (issue.getPdfPages() != null && !issue.getPdfPages().isEmpty()) {
                    for (PDFPage pdfPage : issue.getPdfPages()) Log.e(TAG, "issue pdf: " + pdfPage);
                } else
                    Log.e(TAG, "issue pdf: null");
                if (issue.getSections() != null && !issue.getSections().isEmpty()) {
                    for (Section section : issue.getSections()) {
                        Log.e(TAG, "issue Section: " + section);
                        if (section.getStories() != null && !section.getStories().isEmpty()) {
                            for (Story story : section.getStories()) Log.e(TAG, "issue story: " + story);
                        }
                    }
                } else
                    Log.e(TAG, "issue Section: null");
            }

            // Passing false keeps the progress button visible so its completion can play below.
            if (issueState == DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW) showDownloadState(false);
            else showBuyNowState(false);

            if (fabButton.getVisibility() == View.VISIBLE) {
                fabButton.onProgressCompleted();
                fabButton.showProgress(false);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeOut(fabButton);
                    }
                }, 2000);
            }

        } else if (issueState == DownloadState.STATE_DOWNLOAD) {
            // STATE_DOWNLOAD hides the progress button as INVISIBLE, which keeps its space, while
            // buy-now uses GONE. A state matched by no branch leaves the primary button as it was.
            showDownloadState(true);
        } else if (issueState == DownloadState.STATE_BUY_NOW || issueState == DownloadState.STATE_PURCHASE) {
            showBuyNowState(true);
        }
    }

    private void showDownloadState(boolean hideFab) {
        leftButtonText.setText(getResources().getString(R.string.DownloadText));
        setButtonEnabled(leftButton, true);

        if (hideFab) fabButton.setVisibility(View.INVISIBLE);
    }

    private void showViewState() {
        leftButtonText.setText(getResources().getString(R.string.ViewText));
        setButtonEnabled(leftButton, true);
    }

    private void showBuyNowState(boolean hideFab) {
        StringBuilder buyText = new StringBuilder(getResources().getString(R.string.BuyNowText));
        // The price is appended after a space only when present; otherwise the label is the plain
        // string.
        if (issue.getPrice() != null) {
            buyText.append(" ");
            buyText.append(issue.getPrice());
        }
        leftButtonText.setText(buyText.toString());

        if (hideFab) fabButton.setVisibility(View.GONE);
        setButtonEnabled(leftButton, true);
    }

    private void showSubscribeState() {
        rightButtonText.setText(getResources().getString(R.string.btnSubscribe));
        setButtonEnabled(rightButton, true);
        rightButton.setVisibility(View.VISIBLE);
    }

    private void fadeIn(View v) {
        final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(150);
        // The view is made visible before the animation starts so the fade is drawn.
        v.setVisibility(View.VISIBLE);
        v.startAnimation(animation);
    }

    private void fadeOut(final View v) {
        final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(150);
        // Visibility becomes INVISIBLE at once, but a view is still drawn while its animation
        // runs, so the fade still shows.
        v.setVisibility(View.INVISIBLE);
        v.startAnimation(animation);
        if (v instanceof FabButton) {
            Log.e(TAG, "STATE_DOWNLOAD_DOWNLOADED FabButton fadeOutView");
            // The icon is reset after 150 ms, the length of the fade, so it does not change while
            // still on screen.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((FabButton) v).resetIcon();
                }
            }, 150);
        }
    }

    /**
     * Triggers the primary action without a tap. It uses the issueState from the last updateState
     * and does nothing when no listener is set.
     */
    public void performMainAction() {
        if (operationListener != null) {
            if (issueState == DownloadState.STATE_DOWNLOAD || issueState == DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW
                    || issueState == DownloadState.STATE_DOWNLOAD_PREPARING_PREVIEW || issueState == DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW) {
                Analytics.getInstance().trackIssueAction(null, null, issue.getIssueId(), "started");
                operationListener.downloadIssue(issue, false);
                updateState("btnFist IssueFirstTablet Item", false);
            } else if (issueState == DownloadState.STATE_DOWNLOADED || issueState == DownloadState.STATE_DOWNLOADING) {
                Analytics.getInstance().trackIssueAction(null, null, issue.getIssueId(), "started");
                operationListener.readIssue(issue, false);
            } else if (issueState == DownloadState.STATE_PURCHASE || issueState == DownloadState.STATE_PURCHASE_DOWNLOADED_PREVIEW
                    || issueState == DownloadState.STATE_PURCHASE_PREPARING_PREVIEW || issueState == DownloadState.STATE_PURCHASE_DOWNLOADING_PREVIEW) {
                operationListener.purchaseIssue(issue);
                Analytics.getInstance().trackButtonClick("btn_buy", "buy", AnalyticsScreen.Preview.toString(), null, null, null, issue.getIssueId());
            }
        }
    }

    public void resetFabButton() {
        Log.d(TAG, "update updateFabButton button for last issue after delete ");
        // Resets and hides the button at once, with no fade, unlike fadeOut.
        fabButton.resetIcon();
        fabButton.setVisibility(View.INVISIBLE);
    }
}
