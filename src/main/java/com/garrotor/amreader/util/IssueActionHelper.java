/*
 * Both actions go through confirm, which shows an OK/Cancel dialog and runs the given action only
 * on OK; Cancel just closes the dialog. cancelDownload skips the dialog and cancels at once when
 * askFirst is false.
 */
package com.garrotor.amreader.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.garrotor.amreader.listener.IssueOperationListener;
import com.garrotor.android.core.download.DownloadManager;
import com.garrotor.android.core.model.Issue;
import com.garrotor.app1345.R;

/**
 * Confirms the card's cancel and delete actions before the download manager carries them out.
 */
public class IssueActionHelper {

    public static void cancelDownload(Context context, final Issue issue, IssueOperationListener listener,
                                      final DownloadManager downloadManager, boolean askFirst) {
        if (!askFirst) {
            downloadManager.cancelDownload(issue.getId());
            return;
        }
        confirm(context, R.string.cancel_download_question, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadManager.cancelDownload(issue.getId());
            }
        });
    }

    public static void deleteIssue(Context context, final Issue issue, IssueOperationListener listener,
                                   final DownloadManager downloadManager) {
        confirm(context, R.string.delete_issue_question, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On OK the issue's files, list entries and preview mark are removed, and a cancel
                // broadcast follows.
                downloadManager.deleteIssue(issue.getId());
            }
        });
    }

    private static void confirm(Context context, int message, DialogInterface.OnClickListener onOk) {
        // show() returns at once, and the chosen action runs later from the button click on the
        // main thread.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
