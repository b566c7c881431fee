package com.bravano.vvportal;

import android.app.Activity;
import android.content.Intent;

import com.bravano.vvportal.viewer.activity.ContentVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        Activity loading = AppHost.startLoading(Integer.getInteger("book.id", 1), Integer.getInteger("book.type", 0)).get();
        Intent next = AppHost.waitForViewer(loading);
        System.out.println("== " + (next == null ? "loading screen closed" : "loading screen showed:"));
        System.out.print(AppHost.describe(loading.getWindow().getDecorView()));
        if (next == null) {
            return;
        }
        Activity viewer = AppHost.launch(next);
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
