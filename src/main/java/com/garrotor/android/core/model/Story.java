/*
 * Serializable for the Issue parcel. viewStory opens the downloaded file for page, so that page
 * must have been fetched before the story can be shown.
 */
package com.garrotor.android.core.model;

import java.io.Serializable;

/**
 * A story of a section; page is the number of the PDF page it starts on.
 */
public class Story implements Serializable {
    private String id;
    private String title;
    private int page;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }
}
