package com.melrefen.tusa;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows. It is no
 * test: surefire's default run skips it; run it with mvn -q test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        final Host host = new Host();
        host.bindCacheService();
        final Audioplayer_1606321385_6b67793ccf screen = Robolectric.buildActivity(Audioplayer_1606321385_6b67793ccf.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.tracks);
        host.await(() -> list.getChildCount() > 0);
        System.out.println("== " + screen.getTitle() + " ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i)).getText());
        }
    }
}
