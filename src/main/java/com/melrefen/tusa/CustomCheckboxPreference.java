/*
 * Checkbox preference whose only change is in binding: after the parent binds its row, it finds
 * the standard title TextView and turns off single-line mode so long titles wrap. Each constructor
 * passes its arguments straight to the parent.
 */
package com.melrefen.tusa;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * lets the checkbox preference title wrap to additional lines
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
	
	/** Constructor */
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	/** Constructor */
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Constructor */
	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Constructor */
	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is looked up by the platform id android.R.id.title; a layout without that view
        // gives null and is left unchanged.
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        if (tv != null) {
        		// This must run after super.onBindViewHolder so it applies to the view the parent
        		// just bound.
        		tv.setSingleLine(false);
        }
    }
}
