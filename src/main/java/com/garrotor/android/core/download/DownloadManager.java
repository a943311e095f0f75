/*
 * Tracks issues in three main-thread lists (preparing, downloading, downloaded) plus a preview
 * set, and getState maps that membership and the access type to a DownloadState. download puts an
 * issue in preparing and starts a worker that copies pages one by one. The worker never touches
 * the lists itself; it posts every change and broadcast through onMain, which drops the change if
 * the download was cancelled or replaced meanwhile. cancelDownload and deleteIssue clear files and
 * lists and broadcast a cancel, so getState falls back to STATE_DOWNLOAD or STATE_PURCHASE.
 */
package com.garrotor.android.core.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrotor.android.core.model.Issue;
import com.garrotor.android.core.model.PDFPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads the PDF pages of issues into the app's files dir, one file per page, and tells the
 * screens about it with the BROADCAST_DOWNLOAD_* broadcasts (extras issueId, max, progress). The
 * state lists and the broadcasts change only on the main thread.
 */
public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();

    public enum DownloadState {
        STATE_DOWNLOAD, STATE_PREPARING, STATE_DOWNLOADING, STATE_DOWNLOADED, STATE_PURCHASE, STATE_BUY_NOW,
        STATE_DOWNLOAD_PREPARING_PREVIEW, STATE_DOWNLOAD_DOWNLOADING_PREVIEW, STATE_DOWNLOAD_DOWNLOADED_PREVIEW,
        STATE_PURCHASE_PREPARING_PREVIEW, STATE_PURCHASE_DOWNLOADING_PREVIEW, STATE_PURCHASE_DOWNLOADED_PREVIEW
    }

    private static DownloadManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> preparingIds = new ArrayList<String>();
    private final List<String> downloadingIds = new ArrayList<String>();
    private final List<String> downloadedIds = new ArrayList<String>();
    private final Set<String> previewIds = new HashSet<String>();
    /**
     * Maps each issue to the worker currently in charge of it; onMain compares against this map to
     * tell current steps from stale ones.
     */
    private final Map<String, Thread> running = new HashMap<String, Thread>();

    private DownloadManager(Context context) {
        this.context = context;
    }

    /**
     * Bound to the application context. A call with a different application context builds a fresh
     * manager with empty lists, and the old manager's state is left behind.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DownloadManager(app);
        }
        return instance;
    }

    /**
     * All three getters return the live lists, not copies, so callers see every later change.
     */
    public List<String> getPreparingIds() {
        return preparingIds;
    }

    public List<String> getDownloadingIds() {
        return downloadingIds;
    }

    public List<String> getDownloadedIds() {
        return downloadedIds;
    }

    /**
     * Checks preparing, then downloading, then downloaded. Only accessType "paid" counts as paid,
     * and null counts as not paid. E.g. a paid issue being fetched as a preview gives
     * STATE_PURCHASE_DOWNLOADING_PREVIEW, and a free issue in no list gives STATE_DOWNLOAD.
     */
    public DownloadState getState(String issueId, String accessType) {
        boolean paid = "paid".equals(accessType);
        boolean preview = previewIds.contains(issueId);
        if (preparingIds.contains(issueId)) {
            return !preview ? DownloadState.STATE_PREPARING
                    : paid ? DownloadState.STATE_PURCHASE_PREPARING_PREVIEW : DownloadState.STATE_DOWNLOAD_PREPARING_PREVIEW;
        } else if (downloadingIds.contains(issueId)) {
            return !preview ? DownloadState.STATE_DOWNLOADING
                    : paid ? DownloadState.STATE_PURCHASE_DOWNLOADING_PREVIEW : DownloadState.STATE_DOWNLOAD_DOWNLOADING_PREVIEW;
        } else if (downloadedIds.contains(issueId)) {
            return !preview ? DownloadState.STATE_DOWNLOADED
                    : paid ? DownloadState.STATE_PURCHASE_DOWNLOADED_PREVIEW : DownloadState.STATE_DOWNLOAD_DOWNLOADED_PREVIEW;
        }
        return paid ? DownloadState.STATE_PURCHASE : DownloadState.STATE_DOWNLOAD;
    }

    public File getPageFile(String issueId, int pageNumber) {
        // E.g. issue d, page 3 maps to <filesDir>/d/3.pdf.
        return new File(issueDir(issueId), pageNumber + ".pdf");
    }

    private File issueDir(String issueId) {
        return new File(context.getFilesDir(), issueId);
    }

    /**
     * Fetches every page, or only the first one for a preview, on a thread of its own. A failure
     * ends like a cancel.
     */
    public void download(final Issue issue, boolean preview) {
        final String issueId = issue.getId();
        // Clears the marks of an earlier finished or preview download, so a full download after a
        // preview no longer counts as a preview.
        downloadedIds.remove(issueId);
        previewIds.remove(issueId);
        if (preview) {
            previewIds.add(issueId);
        }
        preparingIds.add(issueId);
        // A preview fetches only the first listed page, so the page list must not be empty.
        final List<PDFPage> pages = preview ? issue.getPdfPages().subList(0, 1) : issue.getPdfPages();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread self = Thread.currentThread();
                // The move from preparing to downloading also waits for the main thread; until it
                // runs, the issue stays in preparing.
                onMain(issueId, self, new Runnable() {
                    @Override
                    public void run() {
                        preparingIds.remove(issueId);
                        downloadingIds.add(issueId);
                    }
                });
                try {
                    for (int i = 0; i < pages.size(); i++) {
                        PDFPage page = pages.get(i);
                        copy(new URL(page.getUrl()), getPageFile(issueId, page.getNumber()));
                        // Checked after each page's copy, so a cancel takes effect between pages.
                        // The worker then removes what it has written and stops without sending a
                        // broadcast.
                        if (self.isInterrupted()) {
                            deleteFiles(issueId);
                            return;
                        }
                        // One-based, so with two pages the broadcasts carry 1/2 and then 2/2.
                        final int progress = i + 1;
                        onMain(issueId, self, new Runnable() {
                            @Override
                            public void run() {
                                send("BROADCAST_DOWNLOAD_PROGRESS", issueId, pages.size(), progress);
                            }
                        });
                    }
                    onMain(issueId, self, new Runnable() {
                        @Override
                        public void run() {
                            // Removed inside the step, after onMain's check, so a cancel that
                            // arrives first drops this whole step.
                            running.remove(issueId);
                            downloadingIds.remove(issueId);
                            downloadedIds.add(issueId);
                            send("BROADCAST_DOWNLOAD_DOWNLOADED", issueId, pages.size(), pages.size());
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "download of issue " + issueId + " failed", e);
                    // A failed page is handled on the main thread as a cancel: files removed,
                    // lists cleared and a cancel broadcast sent.
                    onMain(issueId, self, new Runnable() {
                        @Override
                        public void run() {
                            cancelDownload(issueId);
                        }
                    });
                }
            }
        });
        // Registered before the thread starts, so the worker's first posted step finds it in
        // running.
        running.put(issueId, worker);
        worker.start();
    }

    public void cancelDownload(String issueId) {
        // Removing the worker first makes onMain drop any step it still posts. An issue with no
        // worker, e.g. one already downloaded, is simply deleted.
        Thread worker = running.remove(issueId);
        if (worker != null) {
            worker.interrupt();
        }
        deleteIssue(issueId);
    }

    public void deleteIssue(String issueId) {
        deleteFiles(issueId);
        preparingIds.remove(issueId);
        downloadingIds.remove(issueId);
        downloadedIds.remove(issueId);
        previewIds.remove(issueId);
        // The broadcast goes out even for an issue with no files or list entries, with max and
        // progress both 0.
        send("BROADCAST_DOWNLOAD_CANCEL", issueId, 0, 0);
    }

    /**
     * Runs the step on the main thread unless the download it belongs to was cancelled meanwhile.
     */
    private void onMain(final String issueId, final Thread worker, final Runnable step) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Identity check: a worker that was replaced, or removed by a cancel or by
                // completion, no longer matches, and its steps are skipped. E.g. calling download
                // twice for one issue leaves only the second worker's steps running.
                if (running.get(issueId) == worker) {
                    step.run();
                }
            }
        });
    }

    private void send(String action, String issueId, int max, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra("issueId", issueId);
        intent.putExtra("max", max);
        intent.putExtra("progress", progress);
        context.sendBroadcast(intent);
    }

    private static void copy(URL url, File file) throws IOException {
        // Creates <filesDir>/issueId when the first page is written, then streams 8192 bytes at a
        // time and closes both streams in finally.
        file.getParentFile().mkdirs();
        InputStream in = url.openConnection().getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void deleteFiles(String issueId) {
        File dir = issueDir(issueId);
        // listFiles is null when the directory doesn't exist, so an issue that was never fetched
        // skips the loop. Pages sit one level deep, and the directory delete succeeds only once
        // the directory is empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
