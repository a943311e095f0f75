/*
 * Adds no behaviour to AppCompatTextView; both constructors pass straight through, and the second
 * one is what layout inflation calls with the XML attributes.
 */
package com.garrotor.amreader.customizeView;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's text view; it keeps the theme's font.
 */
public class TextViewCustomFont extends AppCompatTextView {
    public TextViewCustomFont(Context context) {
        super(context);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
