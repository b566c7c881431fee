package com.bravano.vvportal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.stub.BillingStandIn;
import com.bravano.vvportal.stub.ContentServerStandIn;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and the outside world give the app under Robolectric, for the start and the
 * tests: mounted storage, the content server stand-in, the sample rows, the media device's
 * knowledge of the sample lessons, and the audio service for binding. It also runs the main
 * looper, with the clock, until something happens.
 */
public class AppHost {
    public static final File STUBS = new File("stubs");
    public static ContentServerStandIn server;
    public static ServiceController<LessonAudioPlayService> audioService;
    /** The loading screens started and not yet destroyed. */
    private static final List<ActivityController<ViewerLoadingActivity>> loadings = new ArrayList<>();
    /** The app of the run before, whose threads may still work. */
    private static MyApplication previousApp;

    public static void setUp() throws Exception {
        endPreviousRun();
        resetSingletons();
        loadings.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (server == null) {
            server = new ContentServerStandIn(new File(STUBS, "content"), MyApplication.instance.getString(R.string.server_url));
        }
        SQLiteDatabase db = DatabaseConnectionTool.getInstance().getDatabase();
        String sample = new String(Files.readAllBytes(new File(STUBS, "sample/sample.sql").toPath()), StandardCharsets.UTF_8);
        for (String statement : sample.replaceAll("--.*", "").split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        // The media device knows each lesson's length, both from the server and as a local file.
        try (Cursor c = db.rawQuery("SELECT course_id, media_url, duration FROM lesson", null)) {
            while (c.moveToNext()) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(c.getInt(2), 50);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DownloadTool.getServerUrl(c.getString(1))), info);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileTool
                        .getLocalFileByUrl(c.getInt(0), c.getString(1)).getAbsolutePath()), info);
            }
        }
        audioService = Robolectric.buildService(LessonAudioPlayService.class).create();
        shadowOf(MyApplication.instance).setComponentNameAndServiceForBindService(
                new ComponentName(MyApplication.instance, LessonAudioPlayService.class), audioService.get().onBind(null));
    }

    /** Runs a statement on the app database. */
    public static void sql(String statement) throws Exception {
        DatabaseConnectionTool.getInstance().execute(statement);
    }

    /**
     * The previous run's threads outlive its test: lets them end, then drops the broadcasts they
     * left, so that none reaches this run's screens (a "not open" for the same book would close
     * its loading screen).
     */
    private static void endPreviousRun() throws Exception {
        List<ExecutorService> executors = new ArrayList<>();
        if (previousApp != null) {
            executors.add(previousApp.executorService);
        }
        Object downloads = field(DownloadManager.class, "instance").get(null);
        if (downloads != null) {
            executors.add((ExecutorService) field(DownloadManager.class, "control").get(downloads));
            executors.add((ExecutorService) field(DownloadManager.class, "worker").get(downloads));
        }
        for (ExecutorService executor : executors) {
            executor.shutdownNow();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        ((Handler) field(BroadcastTool.class, "mainHandler").get(null)).removeCallbacksAndMessages(null);
        previousApp = MyApplication.instance;
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The app's singletons outlive a test in Robolectric's class loader: start each run afresh. */
    private static void resetSingletons() throws Exception {
        Object tool = field(DatabaseConnectionTool.class, "instance").get(null);
        if (tool != null) {
            ((SQLiteOpenHelper) field(DatabaseConnectionTool.class, "helper").get(tool)).close();
        }
        for (String name : new String[]{"database.tool.DatabaseConnectionTool", "download.DownloadManager",
                "viewer.pdf.variables.ViewerBookState", "viewer.epub.variables.ViewerEpubState",
                "viewer.epub.parserepub.EpubParserManager", "viewer.pdf.mediacontroll.model.MediaPlayerModel"}) {
            field(Class.forName("com.bravano.vvportal." + name), "instance").set(null, null);
        }
        ((Map<?, ?>) field(BroadcastTool.class, "receivers").get(null)).clear();
        BillingStandIn.setPaidForTest(false);
        BillingStandIn.lastRequestedId = -1;
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until the condition holds or the time
     * (on that clock) is up. Each step also lets the app's own threads run for a moment.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        for (long time = 0; time < timeoutMillis; time += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Runs the app, as runUntil does, until the lesson as the database holds it meets the condition. */
    public static boolean runUntilLesson(int courseId, int lessonNo, Predicate<Lesson> condition, long timeoutMillis) {
        return runUntil(() -> {
            try {
                return condition.test(ViewerDAO.getInstance().getCourseInfoById(courseId).mLessons.get(lessonNo - 1));
            } catch (Exception e) {
                return false;
            }
        }, timeoutMillis);
    }

    /** Starts the loading screen for the book, as the shelf does. */
    public static ActivityController<ViewerLoadingActivity> startLoading(int bookId, int bookType) {
        Intent intent = new Intent(MyApplication.instance, ViewerLoadingActivity.class);
        intent.putExtra(ViewerLoadingActivity.KEY_BOOK_ID, bookId);
        intent.putExtra(ViewerLoadingActivity.KEY_BOOK_TYPE, bookType);
        ActivityController<ViewerLoadingActivity> controller = Robolectric.buildActivity(ViewerLoadingActivity.class, intent).setup();
        loadings.add(controller);
        return controller;
    }

    /**
     * Runs the app until the loading screen starts a viewer (its intent) or closes (null). As the
     * system does, the loading screens that have finished are then destroyed.
     */
    public static Intent waitForViewer(final Activity loading) {
        final Intent[] next = new Intent[1];
        runUntil(() -> {
            if (next[0] == null) {
                next[0] = shadowOf(loading).getNextStartedActivity();
            }
            return loading.isFinishing();
        }, 20000);
        for (Iterator<ActivityController<ViewerLoadingActivity>> it = loadings.iterator(); it.hasNext(); ) {
            ActivityController<ViewerLoadingActivity> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
        return next[0];
    }

    /** Starts the activity the intent names and gives it the window's focus, as the system would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        return launchController(intent).get();
    }

    public static ActivityController<? extends Activity> launchController(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
    }

    /** The text that the activity's view with the id shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text that the view with the id shows in the list's row. */
    public static String row(ListView list, int index, int id) {
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    /** What the screen shows: its visible texts and images, one line each. */
    public static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        describe(view, sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(id).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            sb.append(id).append(": [image ").append(res > 0 ? view.getResources().getResourceEntryName(res) : "bitmap").append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
