/*
 * Receives the story behind a tapped Contents line.
 */
package com.garrotor.amreader.listener;

import com.garrotor.android.core.model.Story;

public interface StoryListener {
    void onViewStory(Story story);
}
