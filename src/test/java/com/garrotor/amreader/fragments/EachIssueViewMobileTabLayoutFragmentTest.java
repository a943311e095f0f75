/*
 * Drives the issue screen fragment inside the main activity. Each test opens the screen through
 * the activity's cover callback or thumbnail, finds it by its tag, and checks labels, enabled
 * states and the shown child fragment after running the main looper. Downloads go through the
 * DownloadManager the activity gets, using pages from a temporary folder or a loopback server that
 * never answers. Progress broadcasts are also sent by hand, to see which ones the screen follows
 * and when.
 */
package com.garrotor.amreader.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.amreader.MainActivity;
import com.garrotor.android.core.download.DownloadManager;
import com.garrotor.android.core.download.TestDownloads;
import com.garrotor.app1345.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.HashMap;

import static com.garrotor.android.core.download.TestDownloads.issue;
import static com.garrotor.android.core.download.TestDownloads.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The issue screen, opened from the main screen's card as the program does it.
 */
@RunWith(RobolectricTestRunner.class)
public class EachIssueViewMobileTabLayoutFragmentTest {
    /**
     * Issue id used for opening and downloading. The first test expects the card thumbnail to open
     * this same issue, because reopening it by this id finds the tab chosen there.
     */
    private static final String GARDEN = "garden-2026-12";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity. setup()
     * creates, starts and resumes it before the test body runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The manager the tests download through and read states from; the card labels follow its
     * state.
     */
    private final DownloadManager manager = DownloadManager.getInstance(activity);

    private static void idle() {
        // Runs the tasks queued on the main looper. Fragment transactions and broadcast deliveries
        // posted there show up only after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EachIssueViewMobileTabLayoutFragment open(String issueId) {
        // Opens the issue as the card would, then idles so that the fragment transaction has run
        // before the lookup by TAG.
        activity.onCoverClick(issueId);
        idle();
        return (EachIssueViewMobileTabLayoutFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EachIssueViewMobileTabLayoutFragment.TAG);
    }

    private static View view(Fragment screen, int id) {
        // getView is null until the fragment's view exists, so call this only on a committed
        // screen.
        return screen.getView().findViewById(id);
    }

    private static String label(Fragment screen, int cardId) {
        // A card holds a btn_front_in text, and the label is that inner text.
        return ((TextView) view(screen, cardId).findViewById(R.id.btn_front_in)).getText().toString();
    }

    private static Fragment shownTab(Fragment screen) {
        // The selected tab's content is whatever child fragment frame_container holds now.
        return screen.getChildFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void send(String action, String issueId) {
        // Every intent with extras reports progress 1 of max 2. A null issueId instead sends a
        // bare intent with no extras at all.
        Intent intent = new Intent(action).putExtra("max", 2).putExtra("progress", 1);
        activity.sendBroadcast(issueId == null ? new Intent(action) : intent.putExtra("issueId", issueId));
        idle();
    }

    @Test
    public void showsTheIssueInTwoTabsAndReopensTheLastChosen() {
        // A click on the main screen's thumbnail opens the issue the same way a user would.
        activity.findViewById(R.id.img_thumb_issue).performClick();
        idle();
        EachIssueViewMobileTabLayoutFragment screen = (EachIssueViewMobileTabLayoutFragment) activity
                .getSupportFragmentManager().findFragmentByTag(EachIssueViewMobileTabLayoutFragment.TAG);
        assertEquals("The Garden Quarterly, Winter 2026", ((TextView) view(screen, R.id.text_issue_name)).getText().toString());
        TabLayout tabs = (TabLayout) view(screen, R.id.sliding_tabs_issue_profile);
        assertEquals("Description", tabs.getTabAt(0).getText().toString());
        assertEquals("Contents", tabs.getTabAt(1).getText().toString());
        // Description is tab 0 and is what a first open shows.
        assertTrue(shownTab(screen) instanceof DescriptionMobileFragment);

        tabs.getTabAt(1).select();
        idle();
        assertTrue(shownTab(screen) instanceof ContentMobileFragment);

        // Back removes the screen; reopening the same issue must restore tab 1, the last one
        // chosen.
        activity.onBackPressed();
        idle();
        screen = open(GARDEN);
        assertEquals(1, ((TabLayout) view(screen, R.id.sliding_tabs_issue_profile)).getSelectedTabPosition());
        assertTrue(shownTab(screen) instanceof ContentMobileFragment);
    }

    @Test
    public void leftButtonFollowsTheStateAndDownloadPrepares() throws Exception {
        // A priced paid issue shows its price after Buy Now, while the issue x below has a null
        // price and shows only Buy Now.
        assertEquals("Buy Now $2.99", label(open("city-2026-12"), R.id.card_left_button));
        activity.onBackPressed();
        // Built directly, not through onCoverClick, so the test chooses the issue: paid, no price,
        // one local page.
        EachIssueViewMobileTabLayoutFragment priceless = EachIssueViewMobileTabLayoutFragment.newInstance(
                issue("x", "paid", null, page(folder.getRoot(), "x1")));
        // The screen is given an empty tab-position map before it is committed, meaning no tab is
        // remembered.
        priceless.setTabPositions(new HashMap<String, Integer>());
        // commitNow runs the add at once, so the label can be read with no idle.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_container, priceless).commitNow();
        assertEquals("Buy Now", label(priceless, R.id.card_left_button));

        EachIssueViewMobileTabLayoutFragment screen = open(GARDEN);
        assertEquals("Download", label(screen, R.id.card_left_button));
        assertEquals("Subscribe", label(screen, R.id.card_right_button));
        // No idle runs between the click and the checks, so the PREPARING state and the disabled
        // buttons come from the click itself.
        view(screen, R.id.card_left_button).performClick();
        assertEquals(DownloadManager.DownloadState.STATE_PREPARING, manager.getState(GARDEN, "free"));
        assertFalse(view(screen, R.id.card_left_button).isEnabled());
        assertFalse(view(screen, R.id.card_right_button).isEnabled());
        assertFalse(view(screen, R.id.card_left_button).findViewById(R.id.btn_front_in).isEnabled());
        // The shown tab's status text follows the same state.
        assertEquals("Preparing…", ((TextView) shownTab(screen).getView().findViewById(R.id.text_status)).getText().toString());
        // Cancelled so that the download the click started does not run past the test.
        manager.cancelDownload(GARDEN);
    }

    @Test
    public void followsDownloadsOfItsIssueOnlyWhileStarted() throws Exception {
        EachIssueViewMobileTabLayoutFragment screen = open(GARDEN);
        // The server never answers, so the download stays in progress until the socket is closed.
        ServerSocket server = TestDownloads.stallingServer();
        manager.download(issue(GARDEN, "free", null, TestDownloads.stalledPage(server)), false);
        // Waits until the manager lists GARDEN as downloading before any broadcast is sent.
        TestDownloads.runUntil(() -> manager.getDownloadingIds().contains(GARDEN));

        // A broadcast for another issue, or one with no issueId, leaves Download in place; only
        // one naming GARDEN turns the label to View.
        send("BROADCAST_DOWNLOAD_PROGRESS", "city-2026-12");
        send("BROADCAST_DOWNLOAD_PROGRESS", null);
        assertEquals("Download", label(screen, R.id.card_left_button));
        send("BROADCAST_DOWNLOAD_PROGRESS", GARDEN);
        assertEquals("View", label(screen, R.id.card_left_button));
        // The cancel comes first, then the socket is closed so the stalled connection ends. After
        // the idle, the label is back to Download.
        manager.cancelDownload(GARDEN);
        server.close();
        idle();
        assertEquals("Download", label(screen, R.id.card_left_button));

        // A download from local files finishes for real, and its end leaves the label at View.
        manager.download(issue(GARDEN, "free", null, page(folder.getRoot(), "g1")), false);
        TestDownloads.runUntil(() -> manager.getDownloadedIds().contains(GARDEN));
        assertEquals("View", label(screen, R.id.card_left_button));

        // Once paused and stopped, the screen no longer follows changes, so deleting the issue
        // leaves View showing.
        controller.pause().stop();
        manager.deleteIssue(GARDEN);
        idle();
        assertEquals("View", label(screen, R.id.card_left_button));
    }

    @Test
    public void storyOpensItsPageOnlyOnceTheIssueIsDownloaded() throws Exception {
        EachIssueViewMobileTabLayoutFragment screen = open(GARDEN);
        ((TabLayout) view(screen, R.id.sliding_tabs_issue_profile)).getTabAt(1).select();
        idle();
        // Each story is a child of layout_stories; child 2 is Pruning Fruit Trees in this issue's
        // contents.
        ViewGroup stories = (ViewGroup) shownTab(screen).getView().findViewById(R.id.layout_stories);
        TextView pruning = (TextView) stories.getChildAt(2);
        assertEquals("Pruning Fruit Trees", pruning.getText().toString());
        pruning.performClick();
        // Before the issue is downloaded, the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Two pages are downloaded, so page 2, where this story points, exists as a file
        // afterwards. The click then starts an activity whose data is that file's uri.
        manager.download(issue(GARDEN, "free", null, page(folder.getRoot(), "g1"), page(folder.getRoot(), "g2")), false);
        TestDownloads.runUntil(() -> manager.getDownloadedIds().contains(GARDEN));
        pruning.performClick();
        assertEquals(Uri.fromFile(manager.getPageFile(GARDEN, 2)), shadowOf(activity).getNextStartedActivity().getData());
    }
}
