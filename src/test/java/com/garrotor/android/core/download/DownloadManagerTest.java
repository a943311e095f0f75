/*
 * Checks the DownloadManager's states and broadcasts over a full download and delete, a failing
 * page, a cancel and two previews. Pages come from files in a temporary folder, or from a loopback
 * server that never answers. Each test steps the main looper with TestDownloads.runUntil and
 * records every broadcast as one line of action, issue id and progress/max. Each test uses its own
 * issue id: a, b, c, f and p.
 */
package com.garrotor.android.core.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.garrotor.android.core.download.DownloadManager.DownloadState;
import com.garrotor.android.core.model.Issue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garrotor.android.core.download.DownloadManager.DownloadState.*;
import static com.garrotor.android.core.download.TestDownloads.issue;
import static com.garrotor.android.core.download.TestDownloads.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final DownloadManager manager = DownloadManager.getInstance(context);
    /**
     * Filled by the receiver on the main looper and read only after the looper has run.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void listen() {
        // Only these three actions are recorded. A missing extra shows as null for the id and -1
        // for the counts.
        IntentFilter filter = new IntentFilter("BROADCAST_DOWNLOAD_PROGRESS");
        filter.addAction("BROADCAST_DOWNLOAD_DOWNLOADED");
        filter.addAction("BROADCAST_DOWNLOAD_CANCEL");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is cut off, so an intent with action PROGRESS, issueId a, progress 1
                // and max 2 is recorded as PROGRESS a 1/2.
                broadcasts.add(intent.getAction().replace("BROADCAST_DOWNLOAD_", "") + " " + intent.getStringExtra("issueId") + " "
                        + intent.getIntExtra("progress", -1) + "/" + intent.getIntExtra("max", -1));
            }
        }, filter);
    }

    /** Steps the download until the issue is in state end; returns the states it passed through. */
    private List<DownloadState> statesUntil(final Issue issue, final DownloadState end) throws InterruptedException {
        // The state is sampled between single looper tasks and added only when it differs from the
        // last one. A run of PREPARING, PREPARING, DOWNLOADING therefore gives two entries, and a
        // state held only between two samples is missed.
        final List<DownloadState> states = new ArrayList<DownloadState>();
        TestDownloads.runUntil(() -> {
            DownloadState state = manager.getState(issue.getId(), issue.getAccessType());
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            return state == end;
        });
        return states;
    }

    @Test
    public void downloadFetchesEveryPageWithProgressThenDeleteRemovesIt() throws Exception {
        Issue issue = issue("a", "free", null, page(folder.getRoot(), "a1"), page(folder.getRoot(), "a2"));
        manager.download(issue, false);

        // Two pages report 1/2, then 2/2, and then DOWNLOADED with the last counts.
        assertEquals(Arrays.asList(STATE_PREPARING, STATE_DOWNLOADING, STATE_DOWNLOADED), statesUntil(issue, STATE_DOWNLOADED));
        assertEquals(Arrays.asList("PROGRESS a 1/2", "PROGRESS a 2/2", "DOWNLOADED a 2/2"), broadcasts);
        // Each page file holds its own name, so page 2 reading a2 shows that pages are stored by
        // their number.
        assertEquals("a2", new String(Files.readAllBytes(manager.getPageFile("a", 2).toPath()), "UTF-8"));
        assertEquals(Arrays.asList("a"), manager.getDownloadedIds());

        // The cancel that the delete sends arrives after the idle as the fourth broadcast, and the
        // free issue is back to DOWNLOAD.
        manager.deleteIssue("a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STATE_DOWNLOAD, manager.getState("a", "free"));
        assertFalse(manager.getPageFile("a", 1).exists());
        assertEquals("CANCEL a 0/0", broadcasts.get(3));
    }

    @Test
    public void failedPageRemovesWhatWasFetchedAndCancels() throws Exception {
        // A file url to a file that is never written, so the second page fails after the first one
        // was saved.
        String missing = new File(folder.getRoot(), "missing").toURI().toString();
        Issue issue = issue("b", "free", null, page(folder.getRoot(), "b1"), missing);
        manager.download(issue, false);

        assertEquals(Arrays.asList(STATE_PREPARING, STATE_DOWNLOADING, STATE_DOWNLOAD), statesUntil(issue, STATE_DOWNLOAD));
        // A failure sends CANCEL with 0/0 and never DOWNLOADED, and the state falls back to
        // DOWNLOAD.
        assertEquals(Arrays.asList("PROGRESS b 1/2", "CANCEL b 0/0"), broadcasts);
        assertFalse(manager.getPageFile("b", 1).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        ServerSocket server = TestDownloads.stallingServer();
        // A paid issue with a price, so after the cancel its state is PURCHASE rather than
        // DOWNLOAD.
        Issue issue = issue("c", "paid", "$1", TestDownloads.stalledPage(server));
        manager.download(issue, false);
        statesUntil(issue, STATE_DOWNLOADING);

        manager.cancelDownload("c");
        // Closing the server ends the blocked connection. The sleep and the idle then give the
        // download time to stop and its broadcast time to arrive.
        server.close();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(STATE_PURCHASE, manager.getState("c", "paid"));
        // No PROGRESS is recorded, because the only page never arrived.
        assertEquals(Arrays.asList("CANCEL c 0/0"), broadcasts);
    }

    @Test
    public void previewFetchesTheFirstPageUnderPreviewStates() throws Exception {
        String page1 = page(folder.getRoot(), "p1");
        String page2 = page(folder.getRoot(), "p2");
        Issue free = issue("f", "free", null, page1, page2);
        Issue paid = issue("p", "paid", "$2", page1, page2);

        // true asks for a preview: only the first page, reported as 1/1.
        manager.download(free, true);
        assertEquals(Arrays.asList(STATE_DOWNLOAD_PREPARING_PREVIEW, STATE_DOWNLOAD_DOWNLOADING_PREVIEW,
                STATE_DOWNLOAD_DOWNLOADED_PREVIEW), statesUntil(free, STATE_DOWNLOAD_DOWNLOADED_PREVIEW));
        // The same page urls serve the paid issue, whose preview goes through PURCHASE states
        // instead of DOWNLOAD ones.
        manager.download(paid, true);
        assertEquals(Arrays.asList(STATE_PURCHASE_PREPARING_PREVIEW, STATE_PURCHASE_DOWNLOADING_PREVIEW,
                STATE_PURCHASE_DOWNLOADED_PREVIEW), statesUntil(paid, STATE_PURCHASE_DOWNLOADED_PREVIEW));

        assertEquals(Arrays.asList("PROGRESS f 1/1", "DOWNLOADED f 1/1", "PROGRESS p 1/1", "DOWNLOADED p 1/1"), broadcasts);
        // Page 2 of the paid issue is never fetched.
        assertFalse(manager.getPageFile("p", 2).exists());
    }
}
