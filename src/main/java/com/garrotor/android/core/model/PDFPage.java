/*
 * Holds a page's number, which names its downloaded file, and the URL it is fetched from;
 * Serializable so that Issue can parcel it.
 */
package com.garrotor.android.core.model;

import java.io.Serializable;

public class PDFPage implements Serializable {
    private int number;
    private String url;

    public int getNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return number + "|" + url;
    }
}
