/*
 * Plays a course's video lessons full screen, with a toolbar fragment, an optional playlist
 * fragment, subtitles and per-lesson download status. onCreate takes the course, book and course
 * state from the intent or the saved bundle, then wires up the video view and the fragments.
 * Toolbar callbacks, video prepared and completion events, and playlist clicks then move playback
 * through playVideoAndState, pauseVideoAndState and playLesson. The shared fields playState,
 * curMediaPosition, currentLessonPos and duration tie these together, while videoHandler runs a
 * 500 ms progress poll and a 5 s toolbar auto-hide. Subtitles are downloaded, parsed and looked up
 * on background tasks whose results are checked against the current lesson, and a local broadcast
 * receiver copies lesson download states into the course and playlist.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadSingleFileTask;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.fragment.VideoPlaylistFragment;
import com.bravano.vvportal.viewer.fragment.VideoToolbarFragment;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.video.GetSubtitleTask;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.viewer.video.ParseSubtitleTask;
import com.bravano.vvportal.viewer.video.VVPSubtitle;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentVideoActivity extends ViewerBaseActivity
        implements MediaPlayer.OnPreparedListener,
        FullScreenVideoView.FSVVGestureListener,//监听单击
        VideoToolbarFragment.OnVideoToolbarClickListener,
        MediaPlayer.OnCompletionListener,
        OnPlaylistClickListener,
        DownloadSingleFileTask.LoadSingleFileListener,
        GetSubtitleTask.OnGetSubtitleListener,
        FullScreenVideoView.OnVideoSizeChangeListener {

    /**
     * Bundle keys for saved state; the three public ones are also the intent extras that initField
     * and restoreData read.
     */
    private static final String KEY_TOOLBAR_SHOW = "KEY_TOOLBAR_SHOW";

    private static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";
    private static final String KEY_CURRENT_LESSON = "KEY_CURRENT_LESSON";
    private static final String KEY_PLAY_STATE = "KEY_PLAY_STATE";

    public static final String KEY_COURSE_DATA = "KEY_COURSE_DATA";
    public static final String KEY_BOOK_DATA = "KEY_BOOK_DATA";
    public static final String KEY_STATE_DATA = "KEY_STATE_DATA";

    private static final String KEY_SUBTITLE_DATA = "KEY_SUBTITLE_DATA";
    private static final String KEY_RESTORE_PLAY_VIDEO = "KEY_RESTORE_PLAY_VIDEO";

    /**
     * Delay in milliseconds before autoHideRunnable hides the toolbar.
     */
    private static final long TOOL_BAR_HIDE_TIME = 5000;
    /**
     * Interval in milliseconds between ChangeProgressRunnable runs.
     */
    private static final long BUFFER_CHECK_TIME = 500;//缓存更新监控时间

    /**
     * PLAY_DEFAULT is the field's initial value and is replaced in restoreData; after that,
     * playState holds only PLAY_PLAY or PLAY_PAUSE.
     */
    private static final int PLAY_DEFAULT = 0;
    private static final int PLAY_PLAY = 1;
    private static final int PLAY_PAUSE = 2;

    //课程
    private Course course;

    private Book book;

    /**
     * Holds shidu, validLessonNo, isOffLineRead and serialNo, which gate trial playback and
     * download ranges.
     */
    private ViewerCourseState viewerCourseState;

    //公共handler
    private Handler videoHandler;

    //当前课程

    private int currentLessonPos;

    /**
     * Value from UIWorker.getFreeType(charge, payed); playNextEP treats 2 as needing a purchase
     * and 1 as needing a login.
     */
    private int freeType;

    private int playState;
    /**
     * Last window focus state; onPrepared seeks and starts only when it is true.
     */
    private boolean focus;

    private AutoHideRunnable autoHideRunnable;

    /**
     * Playback position in milliseconds, as from VideoView; it is saved to the bundle and records,
     * and 0 means the start.
     */
    private int curMediaPosition;

    private FullScreenVideoView videoView;

    private boolean toolbarIsShow;
    private VideoToolbarFragment toolbarFrag;

    /**
     * Pixel height from a dimension resource; it is the distance the subtitle is lifted when the
     * toolbar shows.
     */
    private float toolbarHeight;

    //进度条最大值
    public int maxPro;
    /**
     * Last progress value from the user's drag; it is read when the drag ends.
     */
    private int seekProgress;
    /**
     * Video length in milliseconds, set in onPrepared; while it is 0, seeking and progress maths
     * are skipped.
     */
    public int duration;
    private ChangeProgressRunnable changeProgressRunnable;

    //字幕
    public boolean subtitleEnable;
    private TextView tvSubtitle;
    private View rlSubtitle;
    private ArrayList<VVPSubtitle> subtitleList;
    private DownloadSingleFileTask downloadSubtitleTask;
    private ParseSubtitleTask parseSubtitleTask;
    private ExecutorService subtitleExecutorService;
    /**
     * Set when onPause pauses a playing video, so that regaining window focus resumes it.
     */
    private boolean restorePlayVideo;
    //接收器
    private BroadcastReceiver mReceiver;
    //toolbar显示时字幕是否已上移
    private boolean subtitleIsJump;

    /**
     * All videoHandler callbacks are removed so the progress poll and auto-hide cannot touch views
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        videoHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void loginSuccess() {
        // Reloads the book after login; the task is handed to the viewer data fragment, which
        // holds the task reference.
        getBookTask = (MultiMediaGetBookTask) new MultiMediaGetBookTask(this).executeOnExecutor(MyApplication.instance.executorService, book.id);
        getViewerDataFragment().setGetBookTask(getBookTask);
    }

    @Override
    protected void buySuccess(int bookId) {
        // Purchases of other books are ignored.
        if (bookId == book.id) {
            getBookTask = (MultiMediaGetBookTask) new MultiMediaGetBookTask(this).executeOnExecutor(MyApplication.instance.executorService, book.id);
            getViewerDataFragment().setGetBookTask(getBookTask);
        }
    }

    @Override
    protected void bookRefreshViewReadState() {
    }

    @Override
    protected void bookRefreshViewBuyStatus() {
    }

    @Override
    public void multiMediaGetNewBook(Book book) {
        // Purchase state can change play limits, so free type and course state are recomputed
        // before the playlist and download range are refreshed.
        this.book = book;
        //判断购买状态
        if (book.charge == 3 && book.payed == 1) {
            //试读与完整阅读
            buyBook();
        }
        // Must run before setCourseState is read elsewhere, because playNextEP uses freeType
        // together with the trial count.
        setFreeType();
        setCourseState();
        VideoPlaylistFragment videoPlaylistFragment = getVideoPlaylistFragment();
        if (videoPlaylistFragment != null) {
            videoPlaylistFragment.refreshBookObj(book);
        }
        setBookTaskNull();
        //刷新课程下载范围
        DownloadManager.getInstance().refreshCourseDownloadRange(course.courseId, course.courseType, viewerCourseState.isOffLineRead);
    }

    /**
     * Decides trial versus full access from payed, charge and member type, then sets validLessonNo
     * to the trial or full lesson count.
     */
    private void setCourseState() {
        // payed 2 is checked first, so it overrides any charge value.
        if (book.payed == 2) {
            //完整阅读
            viewerCourseState.shidu = false;
        } else if (book.charge == 3) {
            //试读付费后
            viewerCourseState.shidu = true;
        } else if (book.charge == 2 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
            //会员
            viewerCourseState.shidu = true;
        } else {
            viewerCourseState.shidu = false;
        }

        if (viewerCourseState.shidu) {
            viewerCourseState.validLessonNo = course.courseTrial;
        } else {
            viewerCourseState.validLessonNo = course.courseLessonCount;
        }

        // Clamps the resume lesson into 1..validLessonNo; for example, with courseTrial 3 in trial
        // mode and lastLesson 5, lastLesson becomes 1.
        if (course.lastLesson < 1 || course.lastLesson > viewerCourseState.validLessonNo) {
            course.lastLesson = 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_video);
        // The receiver is registered before the fields are filled; its onReceive reads course only
        // when a broadcast later arrives.
        initReceiver();
        initField();
        // Overwrites the intent values from initField with saved ones after recreation, so every
        // later step sees the restored course and lesson.
        restoreData(savedInstanceState);
        // Brings the lessons' download states up to date from here on.
        DownloadManager.getInstance().refreshCourseDownloadRange(course.courseId, course.courseType, viewerCourseState.isOffLineRead);
        // The toolbar must exist before setViews, whose posted runnable sets its title.
        initToolbar();
        initFragment();
        setFreeType();
        // Views are looked up before setViews registers listeners on them.
        getViews();
        setViews();
        // Reattaches a parse task kept in the viewer data fragment so that its result reaches this
        // instance; onSaveInstanceState detaches it.
        parseSubtitleTask = getViewerDataFragment().getParseSubtitleTask();
        if (parseSubtitleTask != null) {
            parseSubtitleTask.setActivity(this);
        }
        // Subtitle setup is delayed 500 ms on the base class handler rather than run during
        // onCreate.
        vvpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initSubtitle();
            }
        }, 500);
    }

    private void setFreeType() {
        freeType = UIWorker.getFreeType(book.charge, book.payed);
    }

    private void initField() {
        course = getIntent().getParcelableExtra(KEY_COURSE_DATA);
        book = (Book) getIntent().getSerializableExtra(KEY_BOOK_DATA);
        viewerCourseState = (ViewerCourseState) getIntent().getSerializableExtra(KEY_STATE_DATA);
        maxPro = getResources().getInteger(R.integer.seek_bar_max);
        toolbarHeight = getResources().getDimension(R.dimen.btn_video_ctrl_size);
        videoHandler = new Handler();
        autoHideRunnable = new AutoHideRunnable();
        changeProgressRunnable = new ChangeProgressRunnable();
        subtitleExecutorService = Executors.newCachedThreadPool();
    }

    private void initFragment() {
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        if (frag != null) {
            frag.setOnPlaylistClickListener(this);
        }
    }

    /**
     * Shows the subtitle button only for lessons with lessonHasSubtitle 1. When subtitles are on
     * and none are loaded, it downloads the file if it is known and absent, and otherwise starts
     * parsing. When subtitles are already loaded, it just looks up the line for the current
     * position.
     */
    private void initSubtitle() {
        Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (curLesson != null && curLesson.lessonHasSubtitle == 1) {
            toolbarFrag.showBtnSubtitle();
            if (subtitleEnable) {
                if (subtitleList == null || subtitleList.isEmpty()) {
                    try {
                        File localFile = FileTool.getSubtitleFile(book.id, curLesson.lessonSubtitleUrl);
                        if (localFile != null && !localFile.exists()) {
                            // The null checks on both tasks keep repeated calls from starting a
                            // second download or parse.
                            if (downloadSubtitleTask == null) {
                                downloadSubtitleTask = (DownloadSingleFileTask)
                                        new DownloadSingleFileTask(book.id, curLesson.lessonSubtitleUrl, this)
                                                .executeOnExecutor(MyApplication.instance.executorService);
                            }
                        } else {
                            if (parseSubtitleTask == null) {
                                parseSubtitleTask = (ParseSubtitleTask)
                                        new ParseSubtitleTask(book.id, curLesson.lessonSubtitleUrl, this)
                                                .executeOnExecutor(MyApplication.instance.executorService);
                                getViewerDataFragment().setParseSubtitleTask(parseSubtitleTask);
                            }
                        }
                    } catch (SdCardNotMountException e) {
                        e.printStackTrace();
                    }
                } else {
                    calculateSubtitle();
                }
            }
        } else {
            toolbarFrag.hideBtnSubtitle();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A position of 0 is not stored, which keeps the earlier resume point and avoids recording
        // position 0.
        int tempPos = videoView.getCurrentPosition();
        if (tempPos != 0) {
            curMediaPosition = tempPos;
            MultiMediaWorker.insertRecord(course, currentLessonPos, curMediaPosition);
        }
        // Only a video that was playing is flagged for resume; onWindowFocusChanged clears the
        // flag when focus returns.
        if (playState == PLAY_PLAY) {
            restorePlayVideo = true;
            //修改按钮状态
            pauseVideoAndState();
            setBtnPlayState();
        }
        // Stops the progress poll while in the background; onResume restarts it.
        stopChangeProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //全屏
        UITool.hideSystemUI(getWindow().getDecorView());
        //跳转
        if (curMediaPosition != 0) {
            // Restores the paused or saved position; playback itself resumes through
            // onWindowFocusChanged or onPrepared.
            videoView.seekTo(curMediaPosition);
        }
        startChangeProgress();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focus = hasFocus;
        // Playback starts only once the window has focus, so a video marked as playing does not
        // run behind a dialog.
        if (playState == PLAY_PLAY && focus) {
            videoView.start();
        }
        if (restorePlayVideo && hasFocus) {
            restorePlayVideo = false;
            playVideoAndState();
            setBtnPlayState();
        }
    }

    private void setViews() {
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setKeepScreenOn(true);
        videoView.setFSVVGestureListener(this);
        videoView.setOnVideoSizeChangeListener(this);

        Lesson lastLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (lastLesson != null) {
            MultiMediaWorker.setVideoPath(videoView, lastLesson);
        }

        // Posted so it runs after onCreate returns, once the toolbar fragment is in place.
        videoHandler.post(new Runnable() {
            @Override
            public void run() {
                setToolbarTitle(MultiMediaWorker.getCurLesson(course, currentLessonPos));
                if (subtitleEnable) {
                    showSubtitle();
                } else {
                    hideSubtitle();
                }
            }
        });
    }

    private void getViews() {
        videoView = findViewById(R.id.vv_content_video);
        tvSubtitle = findViewById(R.id.tv_video_subtitle);
        rlSubtitle = findViewById(R.id.rl_video_subtitle);
    }

    private void initToolbar() {
        // Reuses a toolbar fragment that the fragment manager already holds after recreation; only
        // when none is found is a new one added.
        toolbarFrag = MultiMediaWorker.getToolbarFragment(fragmentManager);
        FragmentTransaction fragmentTransaction = FragmentWorker.getTransactionWithAlphaAnim(fragmentManager);
        if (toolbarFrag == null) {
            toolbarFrag = VideoToolbarFragment.newInstance(course);
            MultiMediaWorker.addToolbarFragment(fragmentTransaction, toolbarFrag);
        }
        toolbarFrag.setOnVideoToolbarClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_TOOLBAR_SHOW, toolbarIsShow);
        outState.putInt(KEY_CURRENT_POSITION, curMediaPosition);
        outState.putInt(KEY_CURRENT_LESSON, currentLessonPos);
        outState.putInt(KEY_PLAY_STATE, playState);
        outState.putParcelable(KEY_COURSE_DATA, course);
        outState.putSerializable(KEY_BOOK_DATA, book);
        outState.putSerializable(KEY_STATE_DATA, viewerCourseState);
        outState.putParcelableArrayList(KEY_SUBTITLE_DATA, subtitleList);
        outState.putBoolean(KEY_RESTORE_PLAY_VIDEO, restorePlayVideo);
        // Detaches the parse task so that its callback cannot reach this instance while it is
        // being torn down.
        if (parseSubtitleTask != null) {
            parseSubtitleTask.setActivity(null);
        }
    }

    private void restoreData(Bundle savedInstanceState) {
        subtitleEnable = MultiMediaPrefsWorker.getSubtitleEnable();
        if (savedInstanceState != null) {
            //toolbar
            toolbarIsShow = savedInstanceState.getBoolean(KEY_TOOLBAR_SHOW, true);
            playState = savedInstanceState.getInt(KEY_PLAY_STATE, PLAY_PAUSE);
            course = savedInstanceState.getParcelable(KEY_COURSE_DATA);
            //当前视频时间
            curMediaPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION, 0);
            //当前课程编号
            currentLessonPos = savedInstanceState.getInt(KEY_CURRENT_LESSON, 0);

            viewerCourseState = (ViewerCourseState) savedInstanceState.getSerializable(KEY_STATE_DATA);

            book = (Book) savedInstanceState.getSerializable(KEY_BOOK_DATA);

            subtitleList = savedInstanceState.getParcelableArrayList(KEY_SUBTITLE_DATA);

            restorePlayVideo = savedInstanceState.getBoolean(KEY_RESTORE_PLAY_VIDEO, false);
        } else {
            toolbarIsShow = true;
            // On a fresh start, playState is still PLAY_DEFAULT here, so the video is set to play.
            if (playState == PLAY_DEFAULT) {
                playState = PLAY_PLAY;
            } else {
                playState = PLAY_PAUSE;
            }
            course = getIntent().getParcelableExtra(KEY_COURSE_DATA);
            book = (Book) getIntent().getSerializableExtra(KEY_BOOK_DATA);
            viewerCourseState = (ViewerCourseState) getIntent().getSerializableExtra(KEY_STATE_DATA);

            subtitleList = null;

            //获取课程编号
            currentLessonPos = MultiMediaWorker.getIndexByNo(course.lastLesson);

            // Starts from the position last stored for that lesson.
            curMediaPosition = course.mLessons.get(currentLessonPos).lastPosition;
        }
    }

    private void hideToolbar() {
        if (toolbarFrag != null) {
            toolbarIsShow = false;
            // commitAllowingStateLoss lets the hide run from the delayed auto-hide even after
            // state has been saved.
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).hide(toolbarFrag).commitAllowingStateLoss();
            jumpSubtitle(false);
        }
        //取消列表
        Fragment videoPlaylistFragment = getVideoPlaylistFragment();
        if (videoPlaylistFragment != null) {
            FragmentWorker.removeFragment(fragmentManager, videoPlaylistFragment);
        }
    }

    private void showToolbar() {
        if (toolbarFrag != null) {
            toolbarIsShow = true;
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).show(toolbarFrag).commitAllowingStateLoss();
            jumpSubtitle(true);
        }
    }

    /**
     * Lifts the subtitle above the toolbar when its bottom is not yet laid out (0) or sits closer
     * to the screen bottom than toolbarHeight. For example, a 1080 px screen with the bottom at
     * 1000 leaves 80 px, which is under a 120 px toolbar, so it moves. On hide, it is put back
     * only if it was lifted.
     */
    private void jumpSubtitle(boolean toolbarIsShow) {
        int bottom = rlSubtitle.getBottom();
        int heightY = DimensionTool.getHeightPX() - bottom;
        if (toolbarIsShow) {
            if (bottom == 0 || heightY < toolbarHeight) {
                float translationY = rlSubtitle.getTranslationY();
                ObjectAnimator.ofFloat(rlSubtitle, "translationY", translationY, -toolbarHeight).setDuration(300).start();
                subtitleIsJump = true;
            }
        } else {
            if (subtitleIsJump) {
                setSubtitleTranslationYReverseToDef();
                subtitleIsJump = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        pressBackBtn();
    }

    /**
     * With an empty back stack, back closes the activity and the lesson downloads and tasks are
     * cleaned up; otherwise it only pops a fragment.
     */
    private void pressBackBtn() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
            //结束当前lesson下载
            quitActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops this course's downloads, cancels the subtitle tasks, deletes the book's cache files
     * and broadcasts that the viewer has quit.
     */
    private void quitActivity() {
        if (course != null) {
            DownloadManager.getInstance().stopDownloadWhileExitViewer(course.courseId);
        }
        if (downloadSubtitleTask != null) {
            downloadSubtitleTask.cancel(true);
        }
        if (parseSubtitleTask != null) {
            parseSubtitleTask.cancel(true);
            setParseTaskNull();
        }
        FileUtil.delCacheFile(book.id);
        sendQuitViewerBroadcast();
    }

    @Override
    public void onReturnClick() {
        pressBackBtn();
    }

    @Override
    public void onPlayClick() {
        if (playState == PLAY_PLAY) {
            //暂停
            pauseVideoAndState();
        } else {
            //开始
            playVideoAndState();
        }
        changeBtnStateAndAutoHideBar();
    }

    private void pauseVideoAndState() {
        videoView.pause();
        playState = PLAY_PAUSE;
        stopChangeProgress();
    }

    private void playVideoAndState() {
        // A video that has ended (position equal to duration) is sent back to 0 so that play
        // restarts it from the start.
        videoView.start();
        if (curMediaPosition == duration) {
            resetVideoAndState();
        }
        playState = PLAY_PLAY;
        // Restarts the progress poll, which pause stops.
        startChangeProgress();
    }

    private void resetVideoAndState() {
        curMediaPosition = 0;
        videoView.seekTo(0);
        // Also clears the toolbar's seek bar, so callers get a full reset to 0 of both playback
        // and display.
        toolbarFrag.resetSeekBar();
    }

    private void changeBtnStateAndAutoHideBar() {
        setBtnPlayState();
        autoHideToolbar(false);
    }

    /**
     * Cancels any pending hide, then schedules one only when forced or when the playlist is not
     * showing, so an open playlist keeps the toolbar up.
     */
    private void autoHideToolbar(boolean forceHide) {
        videoHandler.removeCallbacks(autoHideRunnable);
        Fragment frag = getVideoPlaylistFragment();
        if (forceHide || frag == null) {
            videoHandler.postDelayed(autoHideRunnable, TOOL_BAR_HIDE_TIME);
        }
    }

    private void setBtnPlayState() {
        if (playState == PLAY_PLAY) {
            toolbarFrag.startState();
        } else {
            toolbarFrag.pauseState();
        }
    }

    @Override
    public void onSubtitleClick() {
        if (subtitleEnable) {
            subtitleEnable = false;
            toolbarFrag.subtitleDisableState();
            hideSubtitle();
        } else {
            subtitleEnable = true;
            toolbarFrag.subtitleEnableState();
            showSubtitle();
            initSubtitle();
        }
        MultiMediaPrefsWorker.setSubtitleEnable(subtitleEnable);
        changeBtnStateAndAutoHideBar();
    }

    private void hideSubtitle() {
        rlSubtitle.setVisibility(View.INVISIBLE);
    }

    private void showSubtitle() {
        rlSubtitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayNext() {
        playNextEP();
    }


    /**
     * At the last trial lesson (index courseTrial - 1; for example, index 2 when courseTrial is
     * 3), a user who must pay is sent to purchase and one who must log in to login, and nothing
     * more plays.
     */
    private void playNextEP() {
        if (currentLessonPos == (course.courseTrial - 1)) {
            if (freeType == 2) {
                buyBook();
                return;
            } else if (freeType == 1) {
                loginBook();
                return;
            }
        }

        Lesson nextLesson = MultiMediaWorker.getNextLesson(course, currentLessonPos);
        if (nextLesson != null) {
            playLesson(nextLesson);
        } else {
            ToastWorker.showNoImgToast(this, getString(R.string.last_video));
            pauseVideoAndState();
            setBtnPlayState();
        }
    }

    /**
     * The video path is set and the position reset before the lesson index changes.
     * currentLessonPos is updated from the 1-based lessonNo before play, subtitle setup and the
     * record, because these look up the current lesson.
     */
    private void playLesson(Lesson lesson) {
        MultiMediaWorker.setVideoPath(videoView, lesson);
        // Old subtitles are cleared so that initSubtitle reloads them for the new lesson.
        clearSubtitleList();
        resetVideoAndState();
        setToolbarTitle(lesson);
        changeBtnStateAndAutoHideBar();
        changePlaylistStatus(lesson);
        currentLessonPos = lesson.lessonNo - 1;
        playVideoAndState();
        initSubtitle();
        MultiMediaWorker.insertRecord(course, currentLessonPos, curMediaPosition);
    }

    private void clearSubtitleList() {
        if (subtitleList != null) {
            subtitleList.clear();
        }
    }

    private void changePlaylistStatus(Lesson lesson) {
        VideoPlaylistFragment videoPlaylistFragment = getVideoPlaylistFragment();
        if (videoPlaylistFragment != null) {
            int indexByNo = MultiMediaWorker.getIndexByNo(lesson.lessonNo);
            videoPlaylistFragment.setPlayListPlaying(indexByNo);
        }
    }

    @Override
    public void startTrackingTouch() {
        stopAutoHideToolbar();
    }

    @Override
    public void stopTrackingTouch() {
        autoHideToolbar(false);
        if (duration != 0) {
            //计算播放位置
            curMediaPosition = MultiMediaWorker.getMediaPosition(seekProgress, maxPro, duration);
            //跳转
            videoView.seekTo(curMediaPosition);
        }
        // Playback resumes after the seek only if it was playing; a paused video stays paused at
        // the new spot.
        if (playState == PLAY_PLAY) {
            playVideoAndState();
        }
    }

    @Override
    public void onUserChangeProgress(int progress) {
        seekProgress = progress;
    }

    @Override
    public void onProgressBarChange(int progress, boolean fromUser) {
        // Each progress change updates curMediaPosition and refreshes the subtitle line for it.
        curMediaPosition = MultiMediaWorker.getMediaPosition(progress, maxPro, duration);
        calculateSubtitle();
    }

    @Override
    public void onPlaylistClick() {
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        // Toggles the playlist. Opening it stops auto-hide. Closing it forces a new hide timer so
        // the timer starts regardless of the tag lookup.
        if (frag == null) {
            stopAutoHideToolbar();
            frag = VideoPlaylistFragment.newInstance(course, book, currentLessonPos);
            frag.setOnPlaylistClickListener(this);
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).add(R.id.container_video_playlist, frag, "frag_video_playlist").commitAllowingStateLoss();
        } else {
            FragmentWorker.removeFragment(fragmentManager, frag);
            autoHideToolbar(true);
        }
    }

    private VideoPlaylistFragment getVideoPlaylistFragment() {
        return (VideoPlaylistFragment)
                fragmentManager.findFragmentByTag("frag_video_playlist");
    }

    @Override
    public void onShareClick() {
        pauseWhileBuyLogin();
        // Shares with the 1-based lesson number.
        openShareDialog(book, currentLessonPos + 1, viewerCourseState.serialNo);
    }

    @Override
    public void onSingleTap() {
        // Restarts the hide timer after every tap; autoHideToolbar skips it while the playlist is
        // open.
        toggleToolbar();
        autoHideToolbar(false);
    }

    private boolean toggleToolbar() {
        if (toolbarIsShow) {
            hideToolbar();
        } else {
            showToolbar();
        }
        return toolbarIsShow;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished lesson is reset to 0 and recorded with position 0 before moving on, so it
        // later resumes from the start.
        pauseVideoAndState();
        setBtnPlayState();
        resetVideoAndState();
        MultiMediaWorker.insertRecord(course, currentLessonPos, curMediaPosition);
        playNextEP();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = videoView.getDuration();

        // Sets the initial seek bar from curMediaPosition, scaled from duration to maxPro.
        int percentage = MultiMediaWorker.getMediaPosition(curMediaPosition, duration, maxPro);
        toolbarFrag.setProgress(percentage);

        //延时跳转
        if (curMediaPosition != 0) {
            if (focus && playState == PLAY_PLAY) {
                videoView.seekTo(curMediaPosition);
                playVideoAndState();
            }
        }
        changeBtnStateAndAutoHideBar();
        setTotalTime();
        startChangeProgress();

    }

    private void setToolbarTitle(Lesson curLesson) {
        if (curLesson != null) {
            toolbarFrag.setTitle(curLesson.lessonName);
        }
    }

    private void setTotalTime() {
        toolbarFrag.setTotalTime(videoView.getDuration());
    }

    /**
     * Removes any pending run before posting, so only one poll chain exists at a time.
     */
    private void startChangeProgress() {
        videoHandler.removeCallbacks(changeProgressRunnable);
        videoHandler.postDelayed(changeProgressRunnable, BUFFER_CHECK_TIME);
    }

    private void stopChangeProgress() {
        videoHandler.removeCallbacks(changeProgressRunnable);
    }

    private void stopAutoHideToolbar() {
        videoHandler.removeCallbacks(autoHideRunnable);
    }

    /**
     * Plays the chosen lesson and toggles the toolbar, which hides it along with the playlist when
     * it is showing.
     */
    @Override
    public void onPlaylistPlayClick(Lesson lesson) {
        playLesson(lesson);
        toggleToolbar();
    }

    @Override
    public void onPlaylistPayClick() {
        buyBook();
    }

    private void buyBook() {
        closeShareDialog();
        pauseWhileBuyLogin();
        buyClick(book.id,
                1,
                book.name,
                book.companyIdentifier,
                book.identifier,
                book.companyId,
                book.cover,
                book.type,
                false);
    }

    private void loginBook() {
        closeShareDialog();
        pauseWhileBuyLogin();
        loginClick(false);
    }

    @Override
    public void onPlaylistLoginClick() {
        loginBook();
    }

    private void pauseWhileBuyLogin() {
        pauseVideoAndState();
        setBtnPlayState();
    }

    @Override
    public void onPlaylistDownloadClick(Lesson lesson) {
        // Download starts only when the course's lastLesson is within validLessonNo; the lesson
        // passed in is the one that is jumped to.
        if (course.lastLesson <= viewerCourseState.validLessonNo) {
            DownloadManager.getInstance().
                    courseLessonJump(course.courseId, course.courseType, viewerCourseState.isOffLineRead, lesson.lessonNo);
        }
    }

    @Override
    public void onPlaylistPauseClick(Lesson lesson) {
        DownloadManager.getInstance().courseLessonPause(course.courseId, lesson.lessonNo);
    }

    /**
     * The current lesson may have changed while the file downloaded, so parsing starts only if the
     * URL still matches the current lesson's subtitle; else the current lesson's is looked for.
     */
    @Override
    public void singleFileLoadCompleted(int bookId, String url) {
        downloadSubtitleTask = null;
        Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (curLesson != null && curLesson.lessonHasSubtitle == 1 && curLesson.lessonSubtitleUrl.equals(url)) {
            //解析
            parseSubtitleTask = (ParseSubtitleTask)
                    new ParseSubtitleTask(bookId, url, this)
                            .executeOnExecutor(MyApplication.instance.executorService);
            getViewerDataFragment().setParseSubtitleTask(parseSubtitleTask);
        } else {
            initSubtitle();
        }
    }

    /**
     * Results for another book, another lesson URL or an empty parse are dropped. The task
     * reference is cleared in every case, and after another lesson's result the current lesson's
     * subtitle is looked for.
     */
    public void onSubtitleParseFinish(int bookId, String url, ArrayList<VVPSubtitle> subtitles) {
        // The task reference is cleared first in every case so that initSubtitle can start a new
        // parse.
        setParseTaskNull();
        Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (curLesson != null && curLesson.lessonHasSubtitle == 1
                && bookId == book.id
                && curLesson.lessonSubtitleUrl.equals(url)
                && subtitles != null
                && !subtitles.isEmpty()) {
            subtitleList = subtitles;
            calculateSubtitle();
        } else if (curLesson != null && curLesson.lessonHasSubtitle == 1 && !curLesson.lessonSubtitleUrl.equals(url)) {
            initSubtitle();
        }
    }

    private void setParseTaskNull() {
        getViewerDataFragment().setParseSubtitleTask(null);
        parseSubtitleTask = null;
    }

    /**
     * Offsets the subtitle by the video view's top y. With the toolbar shown, it is set at once
     * and then may be lifted further; otherwise it is animated from 0.
     */
    @Override
    public void onVideoSizeChange() {
        float y = videoView.getY();
        if (toolbarIsShow) {
            rlSubtitle.setTranslationY(-y);
            jumpSubtitle(true);
        } else {
            ObjectAnimator.ofFloat(rlSubtitle, "translationY", 0, -y).setDuration(300).start();
        }
    }

    private void setSubtitleTranslationYReverseToDef() {
        float y = videoView.getY();
        ObjectAnimator.ofFloat(rlSubtitle, "translationY", rlSubtitle.getTranslationY(), -y).setDuration(300).start();
    }

    /**
     * Polls every BUFFER_CHECK_TIME and pushes buffer and progress to the toolbar, reposting
     * itself until both reach maxPro.
     */
    class ChangeProgressRunnable implements Runnable {
        @Override
        public void run() {
            int bufferPercentage = videoView.getBufferPercentage() * 1000;
            toolbarFrag.setBuffer(bufferPercentage);

            int currentPosition = videoView.getCurrentPosition();
            // Before playback reports a position, for example right after a seek while paused, the
            // stored curMediaPosition is shown instead.
            if (currentPosition == 0) {
                currentPosition = curMediaPosition;
            }
            int percentage = 0;
            if (duration != 0) {
                percentage = MultiMediaWorker.getMediaPosition(currentPosition, duration, maxPro);
            }
            toolbarFrag.setProgress(percentage);

            // The poll ends once both values reach maxPro; startChangeProgress starts it again.
            if (bufferPercentage < maxPro || percentage < maxPro) {
                videoHandler.postDelayed(this, BUFFER_CHECK_TIME);
            }
        }
    }

    class AutoHideRunnable implements Runnable {
        @Override
        public void run() {
            hideToolbar();
        }
    }

    /**
     * Runs when subtitles are on; the lookup for curMediaPosition runs on a cached thread pool and
     * returns through onGetSubtitle.
     */
    private void calculateSubtitle() {
        if (subtitleEnable) {
            Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
            if (curLesson != null && curLesson.lessonHasSubtitle != 0) {
                new GetSubtitleTask(subtitleList, curMediaPosition, this).executeOnExecutor(subtitleExecutorService);
            }
        }
    }

    @Override
    public void onGetSubtitle(VVPSubtitle subtitle) {
        setSubtitleText(subtitle);
    }

    /**
     * A null subtitle, meaning no line at this position, clears the text.
     */
    private void setSubtitleText(VVPSubtitle vvpSubtitle) {
        if (vvpSubtitle != null) {
            tvSubtitle.setText(vvpSubtitle.text);
        } else {
            tvSubtitle.setText("");
        }
    }

    private void initReceiver() {
        // Registered with BroadcastTool's local receiver and unregistered in onDestroy.
        mReceiver = new VideoPlaylistReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_download_ok");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    /**
     * Extras missing from the intent read as -1, and such broadcasts are ignored. Each action maps
     * to a lesson download state: start 1, stop 2, ok 3, wait 4, error 5. Progress updates are
     * handled separately. Broadcasts for another course's lessons are ignored too.
     */
    class VideoPlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            if (courseId == course.courseId && lessonNo != -1) {
                int status = -1;
                switch (action) {
                    case "lesson_download_start":
                        status = 0;
                        break;
                    case "lesson_download_stop":
                        status = 1;
                        break;
                    case "lesson_download_error":
                        status = 2;
                        break;
                    case "lesson_download_update_progress":
                        status = 3;
                        break;
                    case "lesson_download_ok":
                        status = 4;
                        break;
                    case "lesson_download_wait":
                        status = 5;
                        break;
                }
                switch (status) {
                    case 0:
                        changeStatusAndView(lessonNo, 1);
                        break;
                    case 1:
                        changeStatusAndView(lessonNo, 2);
                        break;
                    case 4:
                        changeStatusAndView(lessonNo, 3);
                        break;
                    case 5:
                        changeStatusAndView(lessonNo, 4);
                        break;
                    case 2:
                        changeStatusAndView(lessonNo, 5);
                        break;
                    case 3:
                        updatePro(intent, lessonNo);
                        break;
                }
            }
        }
    }

    /**
     * Updates the lesson's stored state, then tells an open playlist which row to redraw.
     */
    private void changeStatusAndView(int lessonNo, int lessonDownloadState) {
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        int index = changeStatus(lessonNo, lessonDownloadState);
        if (frag != null) {
            frag.notifyAdapterWhenStatusChange(index);
        }
    }

    /**
     * Returns the index even when it is out of range; the lesson is changed only when the index is
     * within mLessons. A progress of 0 is set to 3 along with the state.
     */
    private int changeStatus(int lessonNo, int lessonDownloadState) {
        int index = MultiMediaWorker.getIndexByNo(lessonNo);
        if (index >= 0 && index < getItemCount()) {
            Lesson lesson = course.mLessons.get(index);
            lesson.lessonDownloadState = lessonDownloadState;
            if (lesson.lessonDownloadProgress == 0) {
                lesson.lessonDownloadProgress = 3;
            }
        }
        return index;
    }

    private void updatePro(Intent intent, int lessonNo) {
        int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
        int index = MultiMediaWorker.getIndexByNo(lessonNo);
        boolean notify = false;
        // Progress is stored only when whetherChangeProgress passes for the book or the lesson is
        // within the trial. The playlist is told either way, and it redraws the row only when the
        // state first changes to 1.
        if (index < getItemCount() && (BookshelfWorker.whetherChangeProgress(book) || lessonNo <= course.courseTrial)) {
            Lesson lesson = course.mLessons.get(index);
            lesson.lessonDownloadProgress = progress;
            if (lesson.lessonDownloadState != 1) {
                notify = true;
                lesson.lessonDownloadState = 1;
            }
        }
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        if (frag != null) {
            frag.updateProgress(lessonNo, progress, notify, index);
        }
    }

    /**
     * Returns 0 when there is no course, so the range checks reject every index.
     */
    private int getItemCount() {
        return course != null ? course.mLessons.size() : 0;
    }
}
