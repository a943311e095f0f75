/*
 * A titled group of stories, shown in bold above them on the Contents tab; Serializable for the
 * Issue parcel.
 */
package com.garrotor.android.core.model;

import java.io.Serializable;
import java.util.List;

public class Section implements Serializable {
    private String title;
    private List<Story> stories;

    public String getTitle() {
        return title;
    }

    public List<Story> getStories() {
        return stories;
    }
}
