/*
 * Shows a text preference whose summary hides the stored text behind bullets, one per character,
 * and falls back to the ordinary summary when no text is set.
 */
package com.landaria.realracer.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import java.nio.CharBuffer;

/* This completely hides the characters in the summary.*/
public class EditTextPasswordPreference extends EditTextPreference {
    public EditTextPasswordPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public EditTextPasswordPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EditTextPasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextPasswordPreference(Context context) {
        super(context);
        init();
    }

    private void init() {}

    // Replace with a bullet char
    @Override
    public CharSequence getSummary() {
        // An empty or null text keeps the normal summary; otherwise a new CharBuffer holds only
        // '\0' characters, so replacing them gives as many bullets as the text has characters,
        // e.g. "abc" becomes three bullets.
        if (getText() == null || getText().equals(""))
            return super.getSummary();
        else
            return CharBuffer.allocate(getText().length()).toString().replace('\0', '\u2022');
    }
}
