/*
 * Shows one issue's name, a two-tab strip (description and contents) hosted in a child frame, and
 * two action buttons whose labels and enabled state follow the state DownloadManager reports for
 * the issue. onAttach fetches the manager and onCreate reads the issue from the arguments.
 * onCreateView binds the views and builds the tabs and click listeners. onResume recomputes the
 * buttons, pushes preparing, downloading or downloaded status into the description child,
 * registers for download broadcasts and reselects the saved tab. The left button's click asks an
 * IssueActionListener to download, open or buy, based on a fresh state query, while the right
 * button always asks to subscribe.
 */
package com.garrotor.amreader.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garrotor.amreader.analytics.Analytics;
import com.garrotor.amreader.analytics.types.AnalyticsTypes;
import com.garrotor.amreader.customizeView.TextViewCustomFont;
import com.garrotor.amreader.listener.StoryListener;
import com.garrotor.android.core.download.DownloadManager;
import com.garrotor.android.core.listener.IssueActionListener;
import com.garrotor.android.core.model.Issue;
import com.garrotor.android.core.model.Story;
import com.garrotor.app1345.R;

import java.util.Map;

/**
 * Implements StoryListener so the contents tab can hand a tapped story back here; setupTabs
 * registers this fragment on the contents child.
 */
public class EachIssueViewMobileTabLayoutFragment extends Fragment implements StoryListener {
    public static final String TAG = EachIssueViewMobileTabLayoutFragment.class.getSimpleName();
    @Bind(R.id.text_issue_name)
    TextViewCustomFont textIssueName;
    @Bind(R.id.sliding_tabs_issue_profile)
    TabLayout slidingTabLayout;

    /**
     * Stays null until setListener is called and is nulled again in onDestroy; every click and
     * story path checks it, so with no listener set those taps do nothing.
     */
    IssueActionListener issueActionListener;

    /**
     * Found inside each card's own btn_front_in view, so the left and right labels are distinct
     * views even though they share one id.
     */
    protected TextViewCustomFont leftButtonText;

    protected TextViewCustomFont rightButtonText;


    /**
     * These action strings must match the ones the download broadcasts carry; onReceive compares
     * against the same literals, ignoring case.
     */
    IntentFilter progressFilter = new IntentFilter("BROADCAST_DOWNLOAD_PROGRESS");
    IntentFilter downloadedFilter = new IntentFilter("BROADCAST_DOWNLOAD_DOWNLOADED");
    IntentFilter cancelFilter = new IntentFilter("BROADCAST_DOWNLOAD_CANCEL");

    DownloadManager downloadManager;

    View rootView;

    private Context context;

    private Issue issue;

    /**
     * Last state read from the manager; refreshState, updateButtonsForState and the click handler
     * each re-query it before reading it.
     */
    private DownloadManager.DownloadState issueState;

    private CardView leftButtonCard;
    private CardView rightButtonCard;

    /**
     * Built once per onCreateView in setupTabs and reused by showTab on every tab switch; onStop
     * also reads their scroll positions.
     */
    private DescriptionMobileFragment descriptionFragment;
    private ContentMobileFragment contentFragment;

    /**
     * A single receiver instance is registered for all three filters and branches on the intent
     * action.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored, and each branch also requires the issueId
            // extra to match this issue ignoring case.
            Bundle extras = intent.getExtras();
          if(extras != null) {
              String issueId = extras.getString("issueId");

              if(intent.getAction().equalsIgnoreCase("BROADCAST_DOWNLOAD_PROGRESS")) {

                  if (issue != null && issueId != null && issueId.equalsIgnoreCase(issue.getId())) {
                    // Skips the update when the label already reads ViewText, and only switches to
                    // View once the manager reports STATE_DOWNLOADING. For example, a progress
                    // broadcast for this issue while the label reads Download and the state is
                    // downloading calls showViewButton.
                    if (!getResources().getString(R.string.ViewText).equalsIgnoreCase(leftButtonText.getText().toString())) {
                        Log.w(TAG, TAG + " show View status when downloading " + "BROADCAST_DOWNLOAD_PROGRESS");
                        Log.w(TAG, TAG + " show View status when downloading " + "BROADCAST_DOWNLOAD_DOWNLOADING" + " STATE: " + downloadManager.getState(issue.getId(), issue.getAccessType()));
                         if (downloadManager.getState(issue.getId(), issue.getAccessType()) == DownloadManager.DownloadState.STATE_DOWNLOADING) {
                            showViewButton();
                         }
                  } // else do nothing
                  }

              } else if(intent.getAction().equalsIgnoreCase("BROADCAST_DOWNLOAD_DOWNLOADED")) {
                  if (issue != null && issueId != null && issueId.equalsIgnoreCase(issue.getId())) {
                     // Completion runs the full refreshState, which sets the labels and may also
                     // push status into the description child.
                     refreshState();
                 }
              } else if(intent.getAction().equalsIgnoreCase("BROADCAST_DOWNLOAD_CANCEL")) {
                  if (issue != null && issueId != null && issueId.equalsIgnoreCase(issue.getId())) {
                      // Cancellation only re-runs updateButtonsForState, which handles the
                      // preview, download and buy states; for any other state the buttons keep
                      // their current look.
                      updateButtonsForState();
                  }
              }
          }
        }
    };

    private Map<String, Integer> tabPositions;

    public static EachIssueViewMobileTabLayoutFragment newInstance(Issue issue) {
        EachIssueViewMobileTabLayoutFragment fragment = new EachIssueViewMobileTabLayoutFragment();
        Bundle args = new Bundle();
        // Stored under "issuePreviewItem", the key onCreate reads back, so the two must stay in
        // step.
        args.putParcelable("issuePreviewItem",issue);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(IssueActionListener listener) {
        this.issueActionListener = listener;
    }

    public void clearListener() {
        this.issueActionListener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as the context; the broadcast receivers are registered and
        // unregistered on it.
        this.context = activity;
        downloadManager = DownloadManager.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the buttons from the current state first, so that the status calls below act on an
        // up-to-date layout.
        refreshState();

        // The checks are ordered, so an id found in several sets is treated as preparing before
        // downloading, and as downloading before downloaded.
        if (downloadManager.getPreparingIds().contains(issue.getId())) {
            Log.e(TAG, TAG + " initUI preparing");
            updatePreparingStatus(issue.getId());
        } else if (downloadManager.getDownloadingIds().contains(issue.getId())) {
            Log.e(TAG, TAG + " initUI downloading");
            updateDownloadingStatus(issue.getId());
        } else if (downloadManager.getDownloadedIds().contains(issue.getId())) {
            Log.e(TAG, TAG + " initUI downloaded");
            updateDownloadedStatus(issue.getId());
        }

        // Registered on each resume and removed in onStop.
        registerDownloadReceivers();

        int currentPagePosition = getCurrentTab();

        Log.e(TAG, TAG + " onResume getCurrentTab: " + issue.getId() + "|" + currentPagePosition);

        // Attaches the child directly for the stored tab. If that tab differs from the one already
        // selected, select() fires onTabSelected, which records it and replaces the child again.
        // For the tab already selected, the reselect callback does nothing.
        showTab(currentPagePosition);
        TabLayout.Tab tab = slidingTabLayout.getTabAt(currentPagePosition);
        tab.select();

    }

    private void registerDownloadReceivers() {
        try {
            // The same receiver is added once per filter; a failure is logged and swallowed, so
            // the fragment still shows, without live updates.
            context.registerReceiver(downloadReceiver, progressFilter);
            context.registerReceiver(downloadReceiver, downloadedFilter);
            context.registerReceiver(downloadReceiver, cancelFilter);
        } catch (Exception e) {
            Log.e(TAG, (TAG + " registerBroadcastReceiver error"));
        }
    }

    private void unregisterDownloadReceivers() {
        try {
            // One unregister call removes the receiver for every filter it was registered with.
            context.unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Log.e(TAG, (TAG + " unregisterBroadcastReceiver error"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterDownloadReceivers();

        // Logging only; both child fragments were created in onCreateView, so they exist by the
        // time onStop runs.
        Log.d(TAG, "scroll data: " + descriptionFragment.getScrollPosition() + "|" + contentFragment.getScrollPosition());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The issue comes only from the arguments set in newInstance; every later method reads it
        // from this field.
        issue = getArguments().getParcelable("issuePreviewItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.each_issue_view_mobile_tab_layout_fragment, container, false);

        // Fills the @Bind fields (issue name and tab strip) from this layout; onDestroy undoes it.
        ButterKnife.bind(this, rootView);

        leftButtonCard = (CardView) rootView.findViewById(R.id.card_left_button);
        rightButtonCard = (CardView) rootView.findViewById(R.id.card_right_button);

        leftButtonText = (TextViewCustomFont) leftButtonCard.findViewById(R.id.btn_front_in);
        rightButtonText = (TextViewCustomFont) rightButtonCard.findViewById(R.id.btn_front_in);


        // Needs the bound views and the cards found above, and the issue already loaded in
        // onCreate.
        initViews();

        return rootView;
    }

    private void initViews(){

        // Tabs are added before the listener is set, so the automatic selection of the first added
        // tab does not write into tabPositions or replace the child.
        setupTabs();
        setupTabSelectedListener();
        textIssueName.setText(issue.getName());
        setDefaultButtonStyle();
        setupClickListeners();

    }

    // Returns the tab last selected for this issue, or the first tab.
    private int getCurrentTab() {
        // Defaults to 0, the description tab, when no map is set or the map has no entry for this
        // issue.
        int currentTab = 0;
        if (tabPositions != null && tabPositions.containsKey(issue.getId())) {
            currentTab = tabPositions.get(issue.getId());
        } else {
            Log.d(TAG, "onPageSelected pos|tab NOT include " + (tabPositions != null ? tabPositions.get(issue.getId()) : null));
        }
        return currentTab;

    }

    private void setupTabs() {
        descriptionFragment = DescriptionMobileFragment.newInstance(issue);
        contentFragment = ContentMobileFragment.newInstance(issue);
        // Lets story taps in the contents tab reach onViewStory below.
        contentFragment.setStoryListener(this);

        slidingTabLayout.addTab(slidingTabLayout.newTab().setText(getString(R.string.issue_profile_description_title)));
        slidingTabLayout.addTab(slidingTabLayout.newTab().setText(getString(R.string.issue_profile_content_title)));
    }

    private void setupTabSelectedListener() {
        slidingTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int currentPage = tab.getPosition();

                // Writes into the caller's map, keyed by issue id, so a later instance for the
                // same issue reopens on this tab through getCurrentTab.
                tabPositions.put(issue.getId(), currentPage);

                showTab(currentPage);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void showTab(int currentPositionPage) {
        // Position 0 shows the description child and 1 the contents child; any other value leaves
        // the frame unchanged.
        switch(currentPositionPage) {
            case 0:
                replaceFragment(descriptionFragment);
                break;
            case 1:
                replaceFragment(contentFragment);
                break;
            default:
                break;
        }
    }

    /**
     * replace swaps out whatever child sits in frame_container, so only one tab fragment is
     * attached at a time. Both instances are kept in fields and reused, each tagged with its class
     * name so that findFragmentByTag finds the description tab.
     */
    public void replaceFragment(Fragment fragment){
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.frame_container, fragment, fragment.getClass().getSimpleName());

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();

    }

    private void updatePreparingStatus(final String issueId) {
        // Looks the description child up by its tag, so the status only reaches it when the lookup
        // finds it; otherwise the call does nothing.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(descriptionFragment.getTag());
        // The id comparison ignores case, matching the broadcast handling.
        if (issueId != null && issueId.equalsIgnoreCase(issue.getId()) && fragment != null) {
            if (fragment instanceof DescriptionMobileFragment) {
                Log.e(TAG, "issue update preparingStatus 2 IN");
                ((DescriptionMobileFragment) fragment).updatePreparingStatus(issueId);
            }
        }
    }

    private void updateDownloadingStatus(final String issueId) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(descriptionFragment.getTag());
        if (issueId != null && issueId.equalsIgnoreCase(issue.getId()) && fragment != null) {
            if (fragment instanceof DescriptionMobileFragment) {
                Log.e(TAG, "issue update downloadingIssue 2 IN");
                ((DescriptionMobileFragment) fragment).updateDownloadingStatus(issueId);
            }
        }
    }

    private void updateDownloadedStatus(final String issueId) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(descriptionFragment.getTag());
        if (issueId != null && issueId.equalsIgnoreCase(issue.getId()) && fragment != null) {
            if (fragment instanceof DescriptionMobileFragment) {
                Log.e(TAG, "issue update downloadedIssue 2 IN");
                ((DescriptionMobileFragment) fragment).updateDownloadedStatus(issueId);
                // Recomputes the buttons after the child is told the issue is downloaded; the
                // STATE_DOWNLOADED branch of refreshState does not call back here, so the two
                // don't loop.
                refreshState();
            }
        }
    }

    private void updateButtonsForState() {
        // Unlike refreshState, this does not reset the subscribe button and ignores the preparing,
        // downloading and downloaded states.
        issueState = downloadManager.getState(issue.getId(), issue.getAccessType());

        // For example, STATE_PURCHASE_DOWNLOADING_PREVIEW falls through to showBuyButton, so the
        // label reads the buy text plus any price.
        if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW
                || issueState == DownloadManager.DownloadState.STATE_PURCHASE_DOWNLOADING_PREVIEW) {
            if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW) {
                showDownloadButton(false);
            } else {
                showBuyButton(false);
            }
        } else if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW
                || issueState == DownloadManager.DownloadState.STATE_PURCHASE_DOWNLOADED_PREVIEW) {
            if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW) {
                showDownloadButton(false);
            } else {
                showBuyButton(false);
            }
        } else if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD) {
            showDownloadButton(true);
        } else if (issueState == DownloadManager.DownloadState.STATE_BUY_NOW
                || issueState == DownloadManager.DownloadState.STATE_PURCHASE) {
                showBuyButton(true);
        }
    }

    private void setDefaultButtonStyle() {
        // Only colours and the right label are set here; the left label is filled by refreshState
        // when onResume runs.
        leftButtonCard.setCardBackgroundColor(Color.WHITE);
        leftButtonText.setTextColor(Color.BLACK);
        rightButtonCard.setCardBackgroundColor(Color.RED);
        rightButtonText.setTextColor(Color.WHITE);
        rightButtonText.setText(getResources().getString(R.string.btnSubscribe));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
        // Clearing the listener makes any click handled after destruction a no-op.
        clearListener();
    }

    private void refreshState() {

        issueState = downloadManager.getState(issue.getId(), issue.getAccessType());

        // Resets the right card to subscribe, enabled and visible on every refresh, so the
        // preparing branch is the only one that ends with it disabled.
        showSubscribeButton();


        Log.d(TAG, TAG + "issue " + issue.getName() + ", curState=" + issueState);
        if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW
                || issueState == DownloadManager.DownloadState.STATE_PURCHASE_DOWNLOADING_PREVIEW) {

                if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW) {
                    showDownloadButton(false);
                } else {
                    showBuyButton(false);
                }

        } else if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW
                || issueState == DownloadManager.DownloadState.STATE_PURCHASE_DOWNLOADED_PREVIEW) {

                if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW) {
                    showDownloadButton(false);
                } else {
                    showBuyButton(false);
                }

        } else if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_PREPARING_PREVIEW
                || issueState == DownloadManager.DownloadState.STATE_PURCHASE_PREPARING_PREVIEW
                || issueState == DownloadManager.DownloadState.STATE_PREPARING) {
                // Both cards are dimmed and unclickable while preparing; each of the other
                // branches below re-enables them.
                setCardEnabled(leftButtonCard, false);
                setCardEnabled(rightButtonCard, false);
                updatePreparingStatus(issue.getId());
        } else if (issueState == DownloadManager.DownloadState.STATE_DOWNLOADING) {

                if (issue != null) {
                }

                // While the download is still running, the label already reads View; the click
                // handler likewise opens the issue in STATE_DOWNLOADING.
                showViewButton();
                setCardEnabled(rightButtonCard, true);
                setCardEnabled(leftButtonCard, true);
                // Forwards the downloading status to the description child when it is found.
                updateDownloadingStatus(issue.getId());
        } else if (issueState == DownloadManager.DownloadState.STATE_DOWNLOADED) {

                setCardEnabled(rightButtonCard, true);
                setCardEnabled(leftButtonCard, true);

                showViewButton();
        } else if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD) {
                // States not matched by any branch keep the left label from before, with the right
                // card already reset above.
                showDownloadButton(true);
        } else if (issueState == DownloadManager.DownloadState.STATE_BUY_NOW
                || issueState == DownloadManager.DownloadState.STATE_PURCHASE) {
                showBuyButton(true);
        }
    }

    private void showSubscribeButton() {
        rightButtonText.setText(getResources().getString(R.string.btnSubscribe));
        setCardEnabled(rightButtonCard, true);
        rightButtonCard.setVisibility(View.VISIBLE);
    }

    private void showDownloadButton(boolean isEnabledDownload) {

        // Sets the Download label and enables both cards.
        leftButtonText.setText(getResources().getString(R.string.DownloadText));

        setCardEnabled(leftButtonCard, true);
        setCardEnabled(rightButtonCard, true);
    }

    private void showViewButton() {

        leftButtonText.setText(getResources().getString(R.string.ViewText));
        setCardEnabled(leftButtonCard, true);
        setCardEnabled(rightButtonCard, true);
    }

    private void showBuyButton(boolean enablePrice) {

        // The label is the buy text followed by a space and the price when the issue has one; with
        // a null price it is the buy text alone.
        StringBuilder buyButtonStringBuilder = new StringBuilder(getResources().getString(R.string.BuyNowText));

        if (issue.getPrice() != null) {
            buyButtonStringBuilder.append(" ");
            buyButtonStringBuilder.append(issue.getPrice());
        }
        leftButtonText.setText(buyButtonStringBuilder.toString());
        setCardEnabled(leftButtonCard, true);
        setCardEnabled(rightButtonCard, true);

    }

    /**
     * A disabled card is drawn at 30% opacity and, with its label, takes no clicks; enabling it
     * restores full opacity.
     */
    private void setCardEnabled(CardView card, boolean isEnabled) {
        // The inner label is toggled too, because it carries its own click listener and would
        // otherwise still take taps.
        card.findViewById(R.id.btn_front_in).setEnabled(isEnabled);
        if (isEnabled) {
            card.setEnabled(true);
            card.setAlpha(1.0f);
        } else {
            card.setEnabled(false);
            card.setAlpha(0.3f);
        }
    }

    private void setupClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issueActionListener != null) {
                    // The state is re-read at click time instead of trusting the label, so the
                    // action follows the manager even if the buttons were last refreshed under
                    // another state.
                    issueState = downloadManager.getState(issue.getId(), issue.getAccessType());

                    // The download-type states, including the preparing and downloaded previews,
                    // start a full download, then refreshState updates the buttons at once.
                    if (issueState == DownloadManager.DownloadState.STATE_DOWNLOAD ||
                            issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW ||
                            issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_PREPARING_PREVIEW ||
                            issueState == DownloadManager.DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW) {
                        Analytics.getInstance().trackIssueAction(null, null, issue.getId(), "started");
                        issueActionListener.downloadIssue(issue, false);
                        refreshState();
                    } else if (issueState == DownloadManager.DownloadState.STATE_DOWNLOADED || issueState == DownloadManager.DownloadState.STATE_DOWNLOADING) {
                        Analytics.getInstance().trackIssueAction(null, null, issue.getId(), "started");
                        issueActionListener.openIssue(issue, false);
                    } else if (issueState == DownloadManager.DownloadState.STATE_PURCHASE || issueState == DownloadManager.DownloadState.STATE_PURCHASE_DOWNLOADED_PREVIEW
                            || issueState == DownloadManager.DownloadState.STATE_PURCHASE_PREPARING_PREVIEW
                            || issueState == DownloadManager.DownloadState.STATE_PURCHASE_DOWNLOADING_PREVIEW) {
                        issueActionListener.buyIssue(issue);
                        Analytics.getInstance().trackButtonClick("btn_buy", "buy", AnalyticsTypes.AnalyticsScreen.Preview.toString(), null, null, null, issue.getId());
                    } else {
                        Log.d(TAG, "click curState: " + issueState);
                    }
                }
            }
        };

        // Registered on both the card and its label so that a tap on either reaches the same
        // handler.
        leftButtonCard.setOnClickListener(clickListener);
        leftButtonText.setOnClickListener(clickListener);

        View.OnClickListener subscribeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issueActionListener != null) {
                    issueActionListener.subscribeIssue(issue);
                    Analytics.getInstance().trackButtonClick("btn_subscribe", "btn_subscribe", AnalyticsTypes.AnalyticsScreen.IssueSubscribe.toString(), null, null, null, issue.getId());
                }
            }
        };

        // The right button never checks the download state; with a listener set, a tap always asks
        // to subscribe.
        rightButtonCard.setOnClickListener(subscribeClickListener);
        rightButtonText.setOnClickListener(subscribeClickListener);

    }

    /**
     * The map is held by reference and shared with the caller; tab selections write into it.
     */
    public void setTabPositions(Map<String, Integer> tabPositions) {
        this.tabPositions = tabPositions;
    }

    @Override
    public void onViewStory(Story story) {
        if (story != null) {

            Log.d(TAG, "onViewStory " + story.getId() + "|" + story.getTitle());

            if (issueActionListener != null) {
                // A story only opens when the whole issue is downloaded; in any other state the
                // tap is just logged.
                if (downloadManager.getState(issue.getId(), issue.getAccessType()) == DownloadManager.DownloadState.STATE_DOWNLOADED) {
                    Log.d(TAG, "onViewStory STATE_DOWNLOADED");
                    issueActionListener.viewStory(story);
                } else {
                    Log.d(TAG, "onViewStory NOT DOWNLOAD");
                }
            }


        }

    }
}
