/*
 * Shows a preference row that cannot be clicked or changed while its title still looks enabled:
 * the preference is disabled when built, and each bind re-enables just the title view.
 */
package com.landaria.realracer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class StaticPreference extends Preference {
    public StaticPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public StaticPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public StaticPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StaticPreference(Context context) {
        super(context);
        init();
    }

    private void init() {
        setEnabled(false);
        }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        TextView titleView = holder.itemView.findViewById(android.R.id.title);
        // Runs after super, which applies the disabled state to the row, and requires the row
        // layout to have an android.R.id.title view.
        titleView.setEnabled(true);
    }
}
