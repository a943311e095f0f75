/*
 * onCreateView sets the description once and keeps the status TextView. The three update methods
 * later overwrite it with a fixed preparing, downloading or downloaded string.
 */
package com.garrotor.amreader.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.android.core.model.Issue;
import com.garrotor.app1345.R;

/**
 * The Description tab: the issue's description under one download status line.
 */
public class DescriptionMobileFragment extends Fragment {
    /**
     * Set only in onCreateView, so the status updates work only once the view has been created.
     */
    private TextView statusView;

    public static DescriptionMobileFragment newInstance(Issue issue) {
        DescriptionMobileFragment fragment = new DescriptionMobileFragment();
        Bundle args = new Bundle();
        args.putParcelable("issue", issue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_description_mobile, container, false);
        // The issue comes back from the arguments that newInstance stored under "issue".
        Issue issue = getArguments().getParcelable("issue");
        ((TextView) view.findViewById(R.id.text_description)).setText(issue.getDescription());
        statusView = (TextView) view.findViewById(R.id.text_status);
        return view;
    }

    public void updatePreparingStatus(String issueId) {
        statusView.setText(R.string.status_preparing);
    }

    public void updateDownloadingStatus(String issueId) {
        statusView.setText(R.string.status_downloading);
    }

    public void updateDownloadedStatus(String issueId) {
        statusView.setText(R.string.status_downloaded);
    }

    /**
     * The root view is the ScrollView; 0 while there is no view.
     */
    public int getScrollPosition() {
        return getView() == null ? 0 : getView().getScrollY();
    }
}
