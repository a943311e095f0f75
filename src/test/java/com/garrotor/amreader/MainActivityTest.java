/*
 * Robolectric tests that drive the real MainActivity and its card by clicks. They read back texts,
 * the FAB, toasts, dialogs, started intents and DownloadManager's lists. The manager is fetched
 * with the activity's application context, so it is the same instance the activity uses. Tests
 * rebind the card to small issues whose pages come from TestDownloads under a temporary folder.
 */
package com.garrotor.amreader;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.garrotor.amreader.fragments.EachIssueViewMobileTabLayoutFragment;
import com.garrotor.amreader.view.issueitem.IssueFirstTabletItemFront;
import com.garrotor.android.core.download.DownloadManager;
import com.garrotor.android.core.download.TestDownloads;
import com.garrotor.android.core.model.Issue;
import com.garrotor.app1345.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import mbanje.kurt.fabbutton.FabButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garrotor.android.core.download.TestDownloads.issue;
import static com.garrotor.android.core.download.TestDownloads.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's card, as the Activity creates it and answers its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance per method, so each test starts with a freshly created
     * activity.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final IssueFirstTabletItemFront card = (IssueFirstTabletItemFront) activity.findViewById(R.id.issue_card);
    private final DownloadManager manager = DownloadManager.getInstance(activity);
    private final View leftCard = card.findViewById(R.id.card_left_button);
    private final TextView leftText = (TextView) leftCard.findViewById(R.id.btn_front_in);
    private final View rightCard = card.findViewById(R.id.card_right_button);
    private final FabButton fab = (FabButton) card.findViewById(R.id.determinate);

    private String text(int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Replaces the catalogue issue on the card for one test; the activity's receiver matches
     * broadcasts against the card's current issue id.
     */
    private void bind(Issue issue) {
        card.bindData(issue, manager, ImageLoader.getInstance());
    }

    /**
     * Clicks OK on the latest dialog, then idles the main looper so that whatever the click queued
     * there runs before the asserts.
     */
    private void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardShowsTheFirstIssueAndSpansItsViewports() {
        assertEquals("The Garden Quarterly, Winter 2026", text(R.id.tv_issue_name));
        assertEquals("Winter greens, pruning fruit trees and a visit to three walled gardens.", text(R.id.tv_issue_description));
        assertEquals("Download", leftText.getText().toString());
        assertEquals("Subscribe", ((TextView) rightCard.findViewById(R.id.btn_front_in)).getText().toString());

        card.setSizes(new Point(400, 600), 10, 0, 30);
        assertEquals(1190, card.findViewById(R.id.layout_root_view_first_tablet_item).getLayoutParams().width);
        assertEquals(427, card.findViewById(R.id.layout_container_thumb).getLayoutParams().width);
    }

    @Test
    public void downloadFollowsTheBroadcastsAndViewHandsThePageToAViewer() throws Exception {
        // A free two-page issue, so the progress goes in halves.
        bind(issue("d", "free", null, page(folder.getRoot(), "d1"), page(folder.getRoot(), "d2")));
        final List<Float> progress = new ArrayList<Float>();
        // Records the FAB's progress each time a progress broadcast arrives; two pages give 1/2
        // and 2/2, seen as 50 and 100.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(fab.getProgress());
            }
        }, new IntentFilter("BROADCAST_DOWNLOAD_PROGRESS"));

        // Right after the click the worker has only posted its steps, so the asserts see the card
        // just as the download starts.
        leftText.performClick();
        assertFalse(leftCard.isEnabled());
        assertFalse(leftText.isEnabled());
        assertTrue(fab.isIndeterminate());

        TestDownloads.runUntil(() -> manager.getDownloadedIds().contains("d"));
        assertEquals(Arrays.asList(50f, 100f), progress);
        assertEquals("View", leftText.getText().toString());

        // Once the issue is downloaded, the left card reads it, which starts a viewer intent for
        // the file of page 1.
        leftCard.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(manager.getPageFile("d", 1)), viewer.getData());
        assertTrue(manager.getPageFile("d", 1).exists());
    }

    @Test
    public void paidIssueIsBoughtOnlyWhenTheStoreSaysPaid() throws Exception {
        // A paid issue with a price, so the left button offers to buy at that price.
        bind(issue("p", "paid", "$2.99", page(folder.getRoot(), "p1")));
        assertEquals("Buy Now $2.99", leftText.getText().toString());

        // The store starts unpaid, so purchase and subscribe both end in the not_bought toast and
        // nothing is queued.
        leftCard.performClick();
        assertEquals(activity.getString(R.string.not_bought), ShadowToast.getTextOfLatestToast());
        assertTrue(manager.getPreparingIds().isEmpty());
        rightCard.performClick();
        assertEquals(activity.getString(R.string.not_bought), ShadowToast.getTextOfLatestToast());

        // Once the store is paid, subscribing confirms and buying starts a full download. The
        // issue is still in preparing because the worker's move to downloading waits on the main
        // looper.
        activity.appStore.setPaid(true);
        rightCard.performClick();
        assertEquals(activity.getString(R.string.subscription_active), ShadowToast.getTextOfLatestToast());
        leftCard.performClick();
        assertEquals(Arrays.asList("p"), manager.getPreparingIds());
        TestDownloads.runUntil(() -> manager.getDownloadedIds().contains("p"));
    }

    @Test
    public void coverOpensTheIssueScreenOrAsksToCancelOrDelete() throws Exception {
        // A plain cover tap opens the issue screen, and Back pops it because it was put on the
        // back stack.
        card.findViewById(R.id.img_thumb_issue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EachIssueViewMobileTabLayoutFragment screen = (EachIssueViewMobileTabLayoutFragment)
                activity.getSupportFragmentManager().findFragmentByTag(EachIssueViewMobileTabLayoutFragment.TAG);
        assertNotNull(screen);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EachIssueViewMobileTabLayoutFragment.TAG));

        // The second page stalls on this server, so the download stays in progress after the first
        // page.
        ServerSocket server = TestDownloads.stallingServer();
        bind(issue("s", "free", null, page(folder.getRoot(), "s1"), TestDownloads.stalledPage(server)));
        leftCard.performClick();
        TestDownloads.runUntil(() -> "View".contentEquals(leftText.getText()));
        // Tapping the cover during a download asks to cancel. Confirming resets the card to
        // Download, hides the FAB and empties the downloading list.
        card.findViewById(R.id.img_thumb_issue).performClick();
        confirmDialog();
        // The cancel removed the stalled worker from running, so nothing it posts afterwards
        // reaches the card.
        server.close();
        assertEquals("Download", leftText.getText().toString());
        assertEquals(View.INVISIBLE, fab.getVisibility());
        assertTrue(manager.getDownloadingIds().isEmpty());

        bind(issue("r", "free", null, page(folder.getRoot(), "r1")));
        leftCard.performClick();
        TestDownloads.runUntil(() -> "View".contentEquals(leftText.getText()));
        // A long press on a downloaded issue's cover asks to delete, and confirming removes its
        // page file.
        card.findViewById(R.id.img_thumb_issue).performLongClick();
        confirmDialog();
        assertEquals("Download", leftText.getText().toString());
        assertFalse(manager.getPageFile("r", 1).exists());
    }
}
