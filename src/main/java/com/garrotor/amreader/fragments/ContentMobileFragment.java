/*
 * newInstance stores the issue in the arguments under "issue", and onCreateView reads it back. It
 * then fills the scrolling list with one TextView per section and one per story, with sections in
 * bold. Only story lines get a click handler, so setStoryListener must be called before the user
 * can tap one.
 */
package com.garrotor.amreader.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.amreader.listener.StoryListener;
import com.garrotor.android.core.model.Issue;
import com.garrotor.android.core.model.Section;
import com.garrotor.android.core.model.Story;
import com.garrotor.app1345.R;

/**
 * The Contents tab: each section's title with its stories under it. A tap on a story goes to the
 * story listener.
 */
public class ContentMobileFragment extends Fragment {
    private StoryListener storyListener;

    public static ContentMobileFragment newInstance(Issue issue) {
        ContentMobileFragment fragment = new ContentMobileFragment();
        Bundle args = new Bundle();
        args.putParcelable("issue", issue);
        fragment.setArguments(args);
        return fragment;
    }

    public void setStoryListener(StoryListener storyListener) {
        this.storyListener = storyListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_mobile, container, false);
        ViewGroup list = (ViewGroup) view.findViewById(R.id.layout_stories);
        Issue issue = getArguments().getParcelable("issue");
        for (Section section : issue.getSections()) {
            addLine(list, section.getTitle(), Typeface.BOLD);
            // Each pass has its own story, which the line's handler captures, so a tap hands on
            // exactly the story of that line.
            for (final Story story : section.getStories()) {
                addLine(list, story.getTitle(), Typeface.NORMAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        storyListener.onViewStory(story);
                    }
                });
            }
        }
        return view;
    }

    /**
     * Appends one line in the list's context, with 12 px above and below and the given style on
     * the default typeface. It returns the line so that story lines can get a click handler.
     */
    private TextView addLine(ViewGroup list, String text, int style) {
        TextView line = new TextView(list.getContext());
        line.setText(text);
        line.setTypeface(null, style);
        line.setPadding(0, 12, 0, 12);
        list.addView(line);
        return line;
    }

    /**
     * The root view is the ScrollView; 0 while there is no view.
     */
    public int getScrollPosition() {
        return getView() == null ? 0 : getView().getScrollY();
    }
}
