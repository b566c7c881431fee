/*
 * Covers behaviour the viewer screens share. That includes sign-in refreshing the player, payment
 * broadcasts refetching the book, a refetch that outlives recreation, network checks before
 * buying, the share dialog and the quit broadcast. The open helper loads a book through AppHost,
 * launches it under an ActivityController, and runs the looper for 300 ms so the screen settles
 * before the test acts. As the loading tests show, book 1 is a PDF, 3 an audio course and 4 a
 * video course. Tests reach the screens through local broadcasts named by plain strings,
 * BillingStandIn's lastRequestedId and setPaidForTest, and the views' state.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.stub.BillingStandIn;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import static com.bravano.vvportal.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerBaseTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    private static ActivityController<? extends Activity> open(int bookId, int bookType) throws Exception {
        ActivityController<? extends Activity> controller = AppHost.launchController(AppHost.waitForViewer(AppHost.startLoading(bookId, bookType).get()));
        // Always-false condition, so this just runs the looper for 300 ms.
        AppHost.runUntil(() -> false, 300);
        return controller;
    }

    @Test
    public void signInRefreshesThePlayerSoTheMemberBookPlaysOn() throws Exception {
        ContentVideoActivity activity = (ContentVideoActivity) open(4, 3).get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.vv_content_video));
        // The end of lesson 1 with no member shows the sign-in dialog, and its positive button
        // signs in.
        video.getOnCompletionListener().onCompletion(null);
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-in refetches the book; both the task ending and a set member are needed before the
        // next lesson can play.
        assertTrue(AppHost.runUntil(() -> activity.getViewerDataFragment().getGetBookTask() == null
                && MyApplication.instance.member != null, 3000));
        AppHost.runUntil(() -> false, 200);
        // Now signed in, the end of lesson 1 moves on to lesson 2.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals("Test card two", text(activity, R.id.tv_content_video_title));
    }

    @Test
    public void paymentRefetchesOnlyThisBookAndLiftsTheTrial() throws Exception {
        Activity activity = open(3, 2).get();
        // The database now marks book 3 as bought, but the broadcast names item 99, so book 3 must
        // not be refetched.
        AppHost.sql("UPDATE book SET payed = 2 WHERE id = 3");
        Intent other = new Intent("viewer_book_pay_success");
        other.putExtra("key_detail_item_id", 99);
        BroadcastTool.sendLocalBroadcast(other);
        AppHost.runUntil(() -> false, 300);
        // With book 3 still in trial, the second press stops at "Middle tone" and requests a
        // purchase of book 3 instead of moving on.
        activity.findViewById(R.id.btn_audio_next).performClick();
        activity.findViewById(R.id.btn_audio_next).performClick();
        assertEquals("Middle tone", text(activity, R.id.tv_audio_title));
        assertEquals(3, BillingStandIn.lastRequestedId);

        BillingStandIn.setPaidForTest(true);
        activity.findViewById(R.id.btn_audio_next).performClick();
        // Once paid, each poll presses next again until "High tone" plays within 3000 ms.
        assertTrue(AppHost.runUntil(() -> {
            activity.findViewById(R.id.btn_audio_next).performClick();
            return "High tone".equals(text(activity, R.id.tv_audio_title));
        }, 3000));
    }

    @Test
    public void refetchStartedBeforeRecreationReachesTheNewScreen() throws Exception {
        ActivityController<? extends Activity> controller = open(3, 2);
        AppHost.sql("UPDATE book SET payed = 2 WHERE id = 3");
        Intent paid = new Intent("viewer_book_pay_success");
        paid.putExtra("key_detail_item_id", 3);
        // Holding the database keeps the refetch running while the screen is recreated.
        synchronized (DatabaseConnectionTool.getInstance()) {
            // Idling the main looper lets the receiver start the refetch before the screen is
            // recreated under the database lock.
            BroadcastTool.sendLocalBroadcast(paid);
            ShadowLooper.idleMainLooper();
            controller.recreate();
        }
        Activity activity = controller.get();
        // The task must show as finished through the new screen's data fragment.
        assertTrue(AppHost.runUntil(() -> ((ContentAudioActivity) activity).getViewerDataFragment().getGetBookTask() == null, 3000));
        // With the trial lifted, two presses reach "High tone".
        activity.findViewById(R.id.btn_audio_next).performClick();
        activity.findViewById(R.id.btn_audio_next).performClick();
        assertEquals("High tone", text(activity, R.id.tv_audio_title));
    }

    @Test
    public void offlineBuyToastsAndSeriesIsBoughtOnceInAppTypeFour() throws Exception {
        MyApplication.instance.appInfo.appType = 4;
        Activity pdf = open(1, 0).get();
        // A null active network makes the device look offline.
        shadowOf(MyApplication.instance.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pdf.findViewById(R.id.btn_reader_buy).performClick();
        assertEquals(MyApplication.instance.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // No purchase is requested while offline, so lastRequestedId stays -1.
        assertEquals(-1, BillingStandIn.lastRequestedId);

        shadowOf(MyApplication.instance.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        pdf.findViewById(R.id.btn_reader_buy).performClick();
        // In app type 4 the purchase request carries id 10, not the book's id 1.
        assertEquals(10, BillingStandIn.lastRequestedId);

        final int[] paid = new int[1];
        // Counts "viewer_book_pay_success" broadcasts to check that one purchase sends exactly
        // one.
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                paid[0]++;
            }
        }, new IntentFilter("viewer_book_pay_success"));
        BillingStandIn.setPaidForTest(true);
        pdf.findViewById(R.id.btn_reader_buy).performClick();
        AppHost.runUntil(() -> false, 1000);
        assertEquals(1, paid[0]);
        assertFalse(pdf.findViewById(R.id.btn_reader_buy).isShown());
        // After buying, the buy button is gone and the count covers all 5 pages from page 1.
        assertEquals("1 / 5", text(pdf, R.id.tv_book_page));
    }

    @Test
    public void shareDialogShowsTheBookAndClosesBeforeBuyingAndQuitBroadcastClearsInViewer() throws Exception {
        ContentAudioActivity activity = (ContentAudioActivity) open(3, 2).get();
        activity.findViewById(R.id.btn_audio_share).performClick();
        AppHost.runUntil(() -> false, 100);
        DialogFragment share = (DialogFragment) activity.getFragmentManager().findFragmentByTag("frag_share_dialog");
        // The share dialog shows the course name, and its share button starts a chooser intent.
        assertEquals("Sample Audio Course", ((TextView) share.getDialog().findViewById(R.id.tv_share_name)).getText().toString());
        share.getDialog().findViewById(R.id.btn_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btn_audio_share).performClick();
        AppHost.runUntil(() -> false, 100);
        // closeShareDialog removes the dialog fragment, so the tag is no longer found.
        activity.closeShareDialog();
        AppHost.runUntil(() -> false, 100);
        assertNull(activity.getFragmentManager().findFragmentByTag("frag_share_dialog"));

        final boolean[] quit = new boolean[1];
        BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                quit[0] = true;
            }
        }, new IntentFilter("quit_viewer"));
        MyApplication.instance.inViewer = true;
        activity.sendQuitViewerBroadcast();
        // sendQuitViewerBroadcast clears inViewer at once, while the "quit_viewer" broadcast
        // arrives within 500 ms.
        assertFalse(MyApplication.instance.inViewer);
        assertTrue(AppHost.runUntil(() -> quit[0], 500));
    }
}
