package com.bravano.vvportal;

import android.app.Activity;
import android.content.Intent;

import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the loading screen for -Dbook.id and -Dbook.type under Robolectric, lets the
 * app run until a viewer opens or the screen closes, and prints what is showing. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.setUp();
        Intent intent = new Intent(MyApplication.instance, ViewerLoadingActivity.class);
        intent.putExtra(ViewerLoadingActivity.KEY_BOOK_ID, Integer.getInteger("book.id", 1));
        intent.putExtra(ViewerLoadingActivity.KEY_BOOK_TYPE, Integer.getInteger("book.type", 0));
        final Activity loading = Robolectric.buildActivity(ViewerLoadingActivity.class, intent).setup().get();
        final Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null || loading.isFinishing(), 20000);
        System.out.println("== " + (next[0] == null ? "loading screen closed" : "loading screen showed:"));
        System.out.print(AppHost.describe(loading.getWindow().getDecorView()));
        if (next[0] == null) {
            return;
        }
        Activity viewer = AppHost.launch(next[0]);
        if (viewer instanceof ContentVideoActivity) {
            // The video device: the lesson is ready to play.
            ShadowVideoView video = shadowOf((android.widget.VideoView) viewer.findViewById(R.id.vv_content_video));
            video.setDuration(3000);
            video.getOnPreparedListener().onPrepared(null);
        }
        AppHost.runUntil(() -> false, 1000);
        System.out.println("== " + viewer.getClass().getSimpleName() + " shows:");
        System.out.print(AppHost.describe(viewer.getWindow().getDecorView()));
    }
}
