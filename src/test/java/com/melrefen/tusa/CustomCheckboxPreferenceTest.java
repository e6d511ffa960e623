/*
 * Checks that CustomCheckboxPreference lets its title run over more than one line only once bound.
 * The test attaches the preference to a preference screen, inflates the preference's own layout
 * into a view holder, and reads the title's line limit before and after onBindViewHolder.
 */
package com.melrefen.tusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void theTitleWrapsOverSeveralLinesOnceBound() {
        // The overlay gives the context the preference theme that the support library's preference
        // layouts are inflated with.
        final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.support.v7.preference.R.style.PreferenceThemeOverlay);
        final PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download audio only over Wi-Fi, so that no mobile data is used");
        screen.addPreference(preference);
        final PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
            LayoutInflater.from(context).inflate(preference.getLayoutResource(), new FrameLayout(context), false));
        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(holder);
        assertTrue(title.getMaxLines() > 1);
    }
}
