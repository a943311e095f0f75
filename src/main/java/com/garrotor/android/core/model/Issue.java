/*
 * Gson fills the private fields from the catalogue JSON, and the Parcelable part carries the whole
 * issue into fragment arguments. writeToParcel and createFromParcel must keep the same field
 * order, because a Parcel is read back in the order it was written. getId and getIssueId return
 * the same id.
 */
package com.garrotor.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One issue of the catalogue. accessType is "free" or "paid"; price may be null.
 */
public class Issue implements Parcelable {
    private String id;
    private String name;
    private String description;
    private String coverUrl;
    private String price;
    private String accessType;
    private boolean preview;
    private List<PDFPage> pdfPages;
    private List<Section> sections;

    public static final Creator<Issue> CREATOR = new Creator<Issue>() {
        @Override
        public Issue createFromParcel(Parcel in) {
            Issue issue = new Issue();
            issue.id = in.readString();
            issue.name = in.readString();
            issue.description = in.readString();
            issue.coverUrl = in.readString();
            issue.price = in.readString();
            issue.accessType = in.readString();
            // preview travels as 1 or 0, since writeToParcel writes it with writeInt.
            issue.preview = in.readInt() != 0;
            // The lists are written with writeList. PDFPage, Section and Story are Serializable,
            // so the elements go through as serialized values and are read back with this class
            // loader.
            issue.pdfPages = in.readArrayList(Issue.class.getClassLoader());
            issue.sections = in.readArrayList(Issue.class.getClassLoader());
            return issue;
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(coverUrl);
        dest.writeString(price);
        dest.writeString(accessType);
        dest.writeInt(preview ? 1 : 0);
        dest.writeList(pdfPages);
        dest.writeList(sections);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getIssueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getAccessType() {
        return accessType;
    }

    public boolean isPreview() {
        return preview;
    }

    public List<PDFPage> getPdfPages() {
        return pdfPages;
    }

    public List<Section> getSections() {
        return sections;
    }
}
