/*
 * Reads the catalogue from assets, binds its first issue to the card and takes requests from both
 * the card and the issue screen. Downloads go to the shared DownloadManager, purchases and
 * subscriptions first ask the AppStore, and reading hands a page file to an outside PDF viewer. A
 * receiver that lives from onCreate to onDestroy feeds the manager's download broadcasts back into
 * the card. A cover tap puts the issue screen over the main container and remembers that issue for
 * later story taps.
 */
package com.garrotor.amreader;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import billing.AppStore;

import com.garrotor.amreader.fragments.EachIssueViewMobileTabLayoutFragment;
import com.garrotor.amreader.listener.IssueOperationListener;
import com.garrotor.amreader.view.issueitem.IssueFirstTabletItemFront;
import com.garrotor.android.core.download.DownloadManager;
import com.garrotor.android.core.listener.IssueActionListener;
import com.garrotor.android.core.model.Issue;
import com.garrotor.android.core.model.Story;
import com.garrotor.app1345.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: the card of the catalogue's first issue, and over it the issue screen when its
 * cover is tapped. It answers both screens' requests and keeps the card in step with downloads.
 */
public class MainActivity extends AppCompatActivity implements IssueOperationListener, IssueActionListener {
    /**
     * Package-visible; the test marks the store as paid through this field.
     */
    final AppStore appStore = new AppStore();
    /**
     * One map is handed to every issue screen this activity opens, so it outlives each of them.
     */
    private final Map<String, Integer> tabPositions = new HashMap<String, Integer>();
    private Issue[] issues;
    /**
     * Set on a cover tap and read by viewStory, so a story can be viewed only after a cover tap.
     */
    private Issue shownIssue;
    private DownloadManager downloadManager;
    private IssueFirstTabletItemFront card;

    /**
     * Acts only on broadcasts whose issueId matches the card's issue; broadcasts about other
     * issues are ignored.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String issueId = intent.getStringExtra("issueId");
            if (card.getIssueId().equals(issueId)) {
                if ("BROADCAST_DOWNLOAD_CANCEL".equals(intent.getAction())) {
                    card.resetFabButton();
                }
                card.updateState(intent.getAction(), false);
                // DownloadManager sends pages done out of pages total, e.g. max 2 and progress 1
                // after the first of two pages.
                if ("BROADCAST_DOWNLOAD_PROGRESS".equals(intent.getAction())) {
                    card.showProgress(issueId, intent.getIntExtra("max", 0), intent.getIntExtra("progress", 0));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        downloadManager = DownloadManager.getInstance(this);
        issues = readCatalogue();

        card = (IssueFirstTabletItemFront) findViewById(R.id.issue_card);
        // The card shows element 0, so the catalogue must hold at least one issue.
        card.bindData(issues[0], downloadManager, ImageLoader.getInstance());
        card.setOnIssueOperation(this);
        // Three viewports make up the card, so a third of the window's width each.
        int width = getResources().getDisplayMetrics().widthPixels;
        // E.g. a 1080-pixel-wide window gives the point (360, 540).
        card.setSizes(new Point(width / 3, width / 2), 0, 0, 0);

        IntentFilter filter = new IntentFilter("BROADCAST_DOWNLOAD_PROGRESS");
        filter.addAction("BROADCAST_DOWNLOAD_DOWNLOADED");
        filter.addAction("BROADCAST_DOWNLOAD_CANCEL");
        // Registered after the card is bound, so every broadcast finds a card to update; onDestroy
        // unregisters it.
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * Gson fills each Issue from assets/issues.json read as UTF-8, and the reader is closed
     * whether or not parsing succeeds. A read failure becomes an IllegalStateException, which
     * stops onCreate.
     */
    private Issue[] readCatalogue() {
        try {
            Reader reader = new InputStreamReader(getAssets().open("issues.json"), "UTF-8");
            try {
                return new Gson().fromJson(reader, Issue[].class);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("the catalogue issues.json can't be read", e);
        }
    }

    @Override
    public void downloadIssue(Issue issue, boolean preview) {
        downloadManager.download(issue, preview);
    }

    @Override
    public void readIssue(Issue issue, boolean preview) {
        // Full reads and preview reads both open the file of the first listed PDF page; that
        // page's number, not its index, names the file.
        viewPage(issue.getId(), issue.getPdfPages().get(0).getNumber());
    }

    @Override
    public void openIssue(Issue issue, boolean preview) {
        readIssue(issue, preview);
    }

    @Override
    public void purchaseIssue(Issue issue) {
        // The full issue is downloaded only when the store reports the purchase as paid; otherwise
        // only a toast appears and no download state changes.
        if (appStore.purchase(issue.getId())) {
            downloadManager.download(issue, false);
        } else {
            Toast.makeText(this, R.string.not_bought, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void buyIssue(Issue issue) {
        purchaseIssue(issue);
    }

    @Override
    public void subscribe(Issue issue) {
        boolean paid = appStore.subscribe(issue.getId());
        Toast.makeText(this, paid ? R.string.subscription_active : R.string.not_bought, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void subscribeIssue(Issue issue) {
        subscribe(issue);
    }

    @Override
    public void onCoverClick(String issueId) {
        for (Issue issue : issues) {
            if (issue.getId().equals(issueId)) {
                shownIssue = issue;
                EachIssueViewMobileTabLayoutFragment fragment = EachIssueViewMobileTabLayoutFragment.newInstance(issue);
                fragment.setListener(this);
                fragment.setTabPositions(tabPositions);
                // Added over the main container and put on the back stack, so Back removes the
                // issue screen and shows the card again.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.main_container, fragment, EachIssueViewMobileTabLayoutFragment.TAG)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    @Override
    public void viewStory(Story story) {
        // A story carries only its page number, so the issue id comes from the last cover tap.
        viewPage(shownIssue.getId(), story.getPage());
    }

    private void viewPage(String issueId, int pageNumber) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(downloadManager.getPageFile(issueId, pageNumber)), "application/pdf");
        try {
            // When no installed app can show a PDF, startActivity throws and the user sees a toast
            // instead.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_viewer, Toast.LENGTH_SHORT).show();
        }
    }
}
