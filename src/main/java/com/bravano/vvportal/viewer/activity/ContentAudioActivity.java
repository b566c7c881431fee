/*
 * Plays a course's audio lessons through LessonAudioPlayService and mirrors its progress, lesson
 * changes and play state onto a seek bar, time labels, titles and a play button. onCreate restores
 * the course, book and viewer state from the saved bundle or the launching intent, then starts and
 * binds the service and sets up views, listeners and a local broadcast receiver. When the
 * connection arrives, the service gets the course and state, and a listener whose callbacks redraw
 * the screen and prompt login or purchase past the trial range. The receiver turns notification
 * controls into play, next and previous actions, and download broadcasts into lesson download
 * states shown in the playlist dialog. Quitting pauses playback, unbinds and stops the service.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.fragment.AudioPlaylistFragment;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

/**
 * The activity handles seek bar drags, button clicks and playlist dialog callbacks itself, so all
 * three listener roles share the fields below.
 */
public class ContentAudioActivity extends ViewerBaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,OnPlaylistClickListener {
    /**
     * Bundle key for isBoundService, so a recreated activity remembers the service was already
     * connected and does not auto-start playback a second time.
     */
    private static final String KEY_BOUND_SERVICE = "KEY_BOUND_SERVICE";

    /** 课程 */
    private Course course;
    /** 图书 */
    private Book book;
    /** 收费类型 */
    private int freeType;
    /** 音频播放service */
    private LessonAudioPlayService mService;
    /** 是否绑定service */
    private boolean isBoundService;
    /** Whether bindService was called and not yet undone, connected or not. */
    private boolean isBindRequested;
    /** 标题 */
    private TextView tvTitle;
    /** 作者 */
    private TextView tvAuthor;
    /** 进度 */
    private SeekBar sbAudio;
    /** 当前时间 */
    private TextView tvCurTime;
    /** 持续时间 */
    private TextView tvDurTime;
    /** 下一首 */
    private TextView tvNextTrack;
    /** 控件 */
    private ImageView btnNext,btnPre,btnPlay,btnReturn,btnShare,btnPlaylist,btnRepeatSwitch;

    /**
     * Cover image view; while a cover loads, its tag holds that cover's cache key, so a late
     * network result is applied only if the key still matches.
     */
    private ImageView ivAudioBg;

    /**
     * Seek bar scale, read from an integer resource; fractions of a lesson are multiplied by it,
     * so with a max of 1000 a fraction of 0.25 becomes 250.
     */
    private int maxPro;

    /**
     * A value of 2 shows the single-track repeat icon and hint, and any other value the list icon
     * and hint; it is read from and written to MultiMediaPrefsWorker.
     */
    private int repeatMode;

    /**
     * Created on the main thread in initField; it schedules hiding the hint, and every pending
     * callback is removed in onDestroy.
     */
    private Handler audioHandler;
    private ObjectAnimator showHintAnim;
    private ObjectAnimator hideHintAnim;
    private HideHintRunnable hideHintRunnable;
    private TextView tvAudioHint;
    /**
     * Distance the hint text slides down, read from a dimension resource.
     */
    private float hintH;
    /**
     * True while the user holds the seek bar thumb; service progress updates are ignored then, so
     * they cannot pull the thumb away from the finger.
     */
    private boolean isTrackingProgress;
    /**
     * Whether the latest progress change came from the user; onStopTrackingTouch seeks the service
     * only when it did.
     */
    private boolean isFromUser;

    /**
     * Trial flag, count of playable lessons and offline flag; handed to the service in setParams
     * and kept across recreation in the saved bundle.
     */
    private ViewerCourseState viewerCourseState;

    //前台通知播放receiver
    private ContentAudioReceiver mReceiver;

    /** 连接Service */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // 我们绑定到LocalService, 会生成LocalBinder对象
            LessonAudioPlayService.LocalBinder binder = (LessonAudioPlayService.LocalBinder) service;
            // mService stays null until this callback runs, and every method below that calls it
            // relies on the connection having arrived.
            mService = binder.getService();
            //设置参数
            mService.setParams(course, viewerCourseState);
            //设置进度条更新监听
            mService.setAudioServiceListener(new LessonAudioPlayService.OnLessonAudioServiceListener() {
                @Override
                public void onAudioPlayerProgressChange(int lessonPos, float progress) {
                    // lessonPos is a zero-based index, compared against course.lastLesson - 1 in
                    // audioPlayerProgressChange.
                    audioPlayerProgressChange(lessonPos, progress);
                }

                @Override
                public void switchLesson(int lastLesson) {
                    // course.lastLesson is the one-based number of the current lesson; it is
                    // updated before showLessonInfo redraws from it.
                    course.lastLesson = lastLesson;
                    //切换课程
                    showLessonInfo();
                }

                @Override
                public void switchPlayIcon(boolean playState) {
                    //更换播放标识
                    switchPlayPauseBtnIcon(playState);
                }

                @Override
                public void recordPlayPosition(int lessonNo, int playPosition) {
                    //记录当前课程的播放位置
                    Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
                    if (curLesson != null) {
                        // Stores the current lesson's lastPosition under its zero-based index,
                        // lessonNo - 1.
                        MultiMediaWorker.insertRecord(course, curLesson.lessonNo - 1, curLesson.lastPosition);
                    }
                }

                @Override
                public void tipsLastLesson() {
                    // The next lesson number is checked against the trial range: with courseTrial
                    // 3 and lastLesson 3, lesson 4 exceeds it and a buy or login prompt follows.
                    checkLoginAndBuy(course.lastLesson + 1);
                    //tips最后一讲
                    if(course.lastLesson == course.courseLessonCount) {
                        ToastWorker.showNoImgToast(ContentAudioActivity.this, getString(R.string.last_track));
                    }
                }

                @Override
                public void tipsFirstLesson() {
                    //tips第一讲
                    ToastWorker.showNoImgToast(ContentAudioActivity.this, getString(R.string.first_track));
                }

                // When the list finishes, the lesson after the current one is checked, so a trial
                // user is prompted to buy or log in.
                @Override
                public void lessonListPlayEnd() {
                    //列表播放结束
                    checkLoginAndBuy(course.lastLesson + 1);
                }
            });
            //如果刚进入viewer，就开始播放
            if (!isBoundService && !mService.isPlayAudio()) {
                // Playback starts on its own only on the first connection in this activity's life
                // and only if the service is not already playing; after recreation the restored
                // isBoundService is true and skips this.
                mService.startPlayAudio();
            }

            // Set after the check above, so the check still sees the value from before this
            // connection.
            isBoundService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connection flag is cleared; isBindRequested stays true, so
            // unbindLessonAudioService still releases the bind.
            isBoundService = false;
        }
    };

    /**
     * Starting the service as well as binding it keeps it running after this activity unbinds, for
     * example across recreation, until stopLessonAudioService is called in quitActivity.
     */
    private void startLessonAudioService() {
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        startService(intent);
    }

    private void stopLessonAudioService() {
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        stopService(intent);
    }

    private void bindLessonAudioService() {
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Recorded at once, independent of whether onServiceConnected has run yet.
        isBindRequested = true;
    }

    private void unbindLessonAudioService() {
        // unbindService throws if nothing is bound, hence the guard. The bind is released even when
        // its connection has not come yet. The listener, if set, is cleared first so the service
        // stops calling back into this activity.
        if (isBindRequested) {
            if (mService != null) {
                mService.setAudioServiceListener(null);
            }
            unbindService(mConnection);
            isBindRequested = false;
            isBoundService = false;
        }
    }

    /**
     * Reads the cover from the disk cache on a worker thread; onPostExecute runs on the main
     * thread, putting a hit into the memory cache and showing it, or falling back to the network
     * on a miss.
     */
    class DecodeTask extends AsyncTask<String, Void, Bitmap> {
        private final String key;
        private final String coverUrl;

        public DecodeTask(String key,String coverUrl) {
            this.key = key;
            this.coverUrl = coverUrl;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return MyApplication.instance.mDiskCache.getImageSync(key);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(bitmap != null) {
                MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
                ivAudioBg.setImageBitmap(bitmap);
            }else {
                getBitmapFromNet(coverUrl,key);
            }
        }

    }

    /**
     * Loads the cover with Volley; max width and height of 0 request no downscaling. On success
     * the bitmap is stored in both caches whatever the view now shows, but is set on the view only
     * if its tag still equals this key.
     */
    private void getBitmapFromNet(final String coverUrl, final String key) {
        ImageRequest request = new ImageRequest(coverUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                String ivKey = (String) ivAudioBg.getTag();

                MyApplication.instance.mMemoryCache.addToLruCache(key,response);
                MyApplication.instance.mDiskCache.putBitmap(key, response);

                if(!TextUtils.isEmpty(ivKey) && ivKey.equals(key)) {
                    ivAudioBg.setImageBitmap(response);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String ivKey = (String) ivAudioBg.getTag();

                if(!TextUtils.isEmpty(ivKey) && ivKey.equals(key)) {
                    // On failure the default book background is shown, again only if the view
                    // still waits for this key.
                    ivAudioBg.setImageResource(R.mipmap.bg_def_book);
                }
            }
        });
        MyApplication.instance.mRequestQueue.add(request);
    }

    /**
     * Runs on every destroy, including recreation; the service keeps playing because it was also
     * started, and removing the handler's callbacks drops a pending hint hide.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindLessonAudioService();
        //如果handler有未执行的任务 则remove
        audioHandler.removeCallbacksAndMessages(null);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    protected void loginSuccess() {
        //登录成功，还没有购买的，需要购买。已经购买的，需要重新获取book数据
        getBookTask = (MultiMediaGetBookTask) new MultiMediaGetBookTask(this).executeOnExecutor(MyApplication.instance.executorService, book.id);
        getViewerDataFragment().setGetBookTask(getBookTask);
    }

    @Override
    protected void buySuccess(int bookId) {
        // Purchases of other books are ignored; only a purchase of this book triggers a refetch.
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

    /**
     * Replaces the book and recomputes everything derived from it: the fee type, the trial state
     * and lesson range, the playlist's copy of the book and the course download range. A book with
     * charge 3 and payed 1 opens the purchase flow at once.
     */
    @Override
    public void multiMediaGetNewBook(Book bookNew) {
        this.book = bookNew;
        if (this.book.charge == 3 && this.book.payed == 1) {
            buyBook();
        }

        setFreeType();

        setCourseState();

        //刷新播放列表
        AudioPlaylistFragment frag = getAudioPlaylistFragment();
        if(frag != null) {
            frag.refreshBookObj(book);
        }

        //置空引用
        setBookTaskNull();

        // 刷新Course当前下载范围
        DownloadManager.getInstance().refreshCourseDownloadRange(course.courseId, course.courseType, viewerCourseState.isOffLineRead);
    }

    /**
     * Trial is off when payed is 2; otherwise on for charge 3, or for charge 2 when the logged-in
     * member has type 2; otherwise off. Trial limits playable lessons to courseTrial, otherwise to
     * courseLessonCount. A lastLesson outside 1..validLessonNo resets to 1, so with courseTrial 3
     * a stored lastLesson of 5 becomes 1.
     */
    private void setCourseState() {
        //        试读状态
        if (book.payed == 2) {
            viewerCourseState.shidu = false;
        } else if (book.charge == 3) {
            viewerCourseState.shidu = true;
        } else if (book.charge == 2 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
            viewerCourseState.shidu = true;
        } else {
            viewerCourseState.shidu = false;
        }
        if (viewerCourseState.shidu) {
            viewerCourseState.validLessonNo = course.courseTrial;
        } else {
            viewerCourseState.validLessonNo = course.courseLessonCount;
        }

        if(course.lastLesson < 1 || course.lastLesson > viewerCourseState.validLessonNo) {
            course.lastLesson = 1;
        }
    }

    /**
     * Order matters: initField supplies maxPro and hintH used later, restoreData must fill course,
     * book and state before setFreeType and the views read them, and getViews must precede
     * setListeners, setViews and initHintAnim. The bind connects asynchronously, with its callback
     * on the main thread after this returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content_audio);
        //初始化参数
        initField();
        //还原数据
        restoreData(savedInstanceState);

        startLessonAudioService();
        //绑定Service
        bindLessonAudioService();
        //初始化fragment
        initFragment();

        setFreeType();

        //获取views
        getViews();
        //设置listeners
        setListeners();
        //初始化前台通知播放栏
        initContentAudioReceiver();
        // Brings the lessons' download states up to date from here on.
        DownloadManager.getInstance().refreshCourseDownloadRange(course.courseId, course.courseType, viewerCourseState.isOffLineRead);
        //设置views
        setViews();
        //初始化动画
        initHintAnim();
    }

    /**
     * Registers with local broadcasts for notification controls and lesson download events; the
     * receiver is unregistered in onDestroy.
     */
    private void initContentAudioReceiver() {
        mReceiver = new ContentAudioReceiver();

        IntentFilter filter = new IntentFilter();

        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_remote_switch_play");
        filter.addAction("lesson_remote_next_play");
        filter.addAction("lesson_remote_prev_play");
        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_download_ok");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");

        BroadcastTool.registerLocalReceiver(mReceiver,filter);
    }

    /**
     * Handles each broadcast in two passes: first playback controls and the secondary progress of
     * the shown lesson, then download state changes for lessons of this course.
     */
    class ContentAudioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Remote-control broadcasts carry no ids and fall back to -1. The download-status
            // block below runs only for a lesson of this course.
            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID",-1);
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO",-1);

            //远程通知
            switch (action) {
                case "lesson_download_update_progress":
                    // Only the download progress of the lesson on screen moves the secondary
                    // progress, scaled by 1000.
                    if(courseId == course.courseId && lessonNo == (course.lastLesson)) {
                        int pro = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                        sbAudio.setSecondaryProgress(pro * 1000);
                    }
                    break;
                case "lesson_remote_switch_play":
                    playClick();
                    break;
                case "lesson_remote_next_play":
                    playNextClick();
                    break;
                case "lesson_remote_prev_play":
                    playPreClick();
                    break;
            }

            // Actions map to a lesson download state: start to 1, stop to 2, done to 3, wait to 4,
            // error to 5; progress updates go to updatePro. A progress broadcast passes both this
            // block and the one above.
            if(courseId == course.courseId && lessonNo != -1){
                //状态
                int status = -1;
                switch (action){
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
                    case 5:
                        //等待下载
                        changeStatusAndView(lessonNo, 4);
                        break;
                    case 4:
                        //下载完成
                        changeStatusAndView(lessonNo, 3);
                        break;
                    case 3:
                        //更新pro
                        updatePro(intent, lessonNo);
                        break;
                    case 2:
                        //下载出错
                        changeStatusAndView(lessonNo, 5);
                        break;
                    case 1:
                        //下载暂停
                        changeStatusAndView(lessonNo, 2);
                        break;
                    case 0:
                        //下载中
                        changeStatusAndView(lessonNo, 1);
                        break;
                }
            }
        }
    }

    /**
     * freeType decides the prompt in checkLoginAndBuy: 2 opens purchase, 1 opens login.
     */
    private void setFreeType() {
        freeType = UIWorker.getFreeType(book.charge,book.payed);
    }

    /**
     * Reads resources and creates the handler before anything that depends on them; the seek bar
     * starts as not being dragged.
     */
    private void initField() {
        hintH = getResources().getDimension(R.dimen.tv_audio_hint);
        maxPro = getResources().getInteger(R.integer.seek_bar_max);
        audioHandler = new Handler();
        hideHintRunnable = new HideHintRunnable();
        isTrackingProgress = false;
    }

    /**
     * When a playlist dialog already exists, for example restored after recreation, this activity
     * is set as its listener.
     */
    private void initFragment() {
        AudioPlaylistFragment frag = getAudioPlaylistFragment();
        if(frag != null ) {
            frag.setOnPlaylistClickListener(this);
        }
    }


    /**
     * 保存绑定状态
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_BOUND_SERVICE, isBoundService);
        outState.putSerializable("KEY_BOOK_DATA",book);
        outState.putSerializable("KEY_STATE_DATA", viewerCourseState);
        super.onSaveInstanceState(outState);
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isBoundService = savedInstanceState.getBoolean(KEY_BOUND_SERVICE);
            book = (Book) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            viewerCourseState = (ViewerCourseState) savedInstanceState.getSerializable("KEY_STATE_DATA");

            if(mService != null) {
                course = mService.getCourse();
            }else {
                course = getIntent().getParcelableExtra("KEY_COURSE_DATA");
            }
        } else {
            book = (Book) getIntent().getSerializableExtra("KEY_BOOK_DATA");
            viewerCourseState = (ViewerCourseState) getIntent().getSerializableExtra("KEY_STATE_DATA");

            course = getIntent().getParcelableExtra("KEY_COURSE_DATA");
        }

        // Read on every creation, so the repeat mode persists through preferences rather than the
        // bundle.
        repeatMode = MultiMediaPrefsWorker.getAudioRepeatMode();
    }

    private void getViews() {
        tvTitle = findViewById(R.id.tv_audio_title);
        tvAuthor = findViewById(R.id.tv_audio_author);
        tvCurTime = findViewById(R.id.tv_audio_cur_time);
        tvDurTime = findViewById(R.id.tv_audio_duration_time);
        tvNextTrack = findViewById(R.id.tv_audio_next_track);
        tvAudioHint = findViewById(R.id.tv_audio_hint);
        ivAudioBg = findViewById(R.id.iv_audio_bg);

        sbAudio = findViewById(R.id.sb_content_audio);
        btnNext = findViewById(R.id.btn_audio_next);
        btnPre = findViewById(R.id.btn_audio_pre);
        btnPlay = findViewById(R.id.btn_audio_play);
        btnPlaylist = findViewById(R.id.btn_audio_playlist);
        btnRepeatSwitch = findViewById(R.id.btn_audio_repeat_switch);
        btnReturn = findViewById(R.id.btn_audio_return);
        btnShare = findViewById(R.id.btn_audio_share);
    }

    private void setListeners() {
        sbAudio.setOnSeekBarChangeListener(this);

        btnNext.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnPlaylist.setOnClickListener(this);
        btnPre.setOnClickListener(this);
        btnRepeatSwitch.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
    }

    /**
     * Fills the author, cover, share button, repeat icon and hint, and the current lesson's title,
     * times and progress; getViews must have run.
     */
    private void setViews() {
        tvAuthor.setText(course.courseAuthor);

        setCover();

        UIWorker.setShareBtnVisible(btnShare);
        setRepeatView();

        showLessonInfo();
    }

    /**
     * Looks up the cover in the memory cache, then the disk cache, then the network. The key is
     * the MD5 of the server URL plus ".audio", so it differs from a key built from the bare URL.
     * An empty URL shows the default audio background, and the tag is set only on the asynchronous
     * path.
     */
    private void setCover() {
        if (course.courseCoverUrl.isEmpty()) {
            ivAudioBg.setImageResource(R.mipmap.bg_course_audio);
        } else {
             String coverUrl = DownloadTool.getServerUrl(course.courseCoverUrl);
             String key = VVPMD5.md5(coverUrl + ".audio");

             Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(key);
             if(bitmapFromCache != null) {
                 ivAudioBg.setImageBitmap(bitmapFromCache);
             } else {
                 ivAudioBg.setTag(key);
                 new DecodeTask(key,coverUrl).executeOnExecutor(MyApplication.instance.executorService);
             }
        }
    }

    /**
     * getCurLesson takes a zero-based index, so lastLesson - 1 is the current lesson and
     * lastLesson the next one.
     */
    private void showLessonInfo() {

        Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);

        if (curLesson != null) {

            tvTitle.setText(curLesson.lessonName);
            MultiMediaWorker.setDurTimeMilli(tvDurTime, curLesson.lessonDuration);
            MultiMediaWorker.setDurTimeMilli(tvCurTime, curLesson.lastPosition);
            
            changePlaylistStatus(curLesson);

            // Progress is the played fraction times maxPro: 30000 of 120000 with a max of 1000
            // gives 250. A zero duration makes the float division NaN or infinity, which the int
            // cast turns into 0 or Integer.MAX_VALUE, and SeekBar clamps the result to its range.
            sbAudio.setProgress((int) ((float) curLesson.lastPosition / curLesson.lessonDuration * maxPro));


        } else {
            tvTitle.setText("");
            MultiMediaWorker.setDurTimeMilli(tvDurTime, 0);
            MultiMediaWorker.setDurTimeMilli(tvCurTime, 0);

            sbAudio.setProgress(0);
        }

        // Cleared because any download progress shown belonged to the lesson displayed before.
        sbAudio.setSecondaryProgress(0);

        Lesson nextLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson);

        if (nextLesson != null) {
            tvNextTrack.setText(getResources().getText(R.string.next_lesson) + nextLesson.lessonName);
        } else {
            // No lesson after the current one shows the last-track text instead of a next title.
            tvNextTrack.setText(R.string.last_track);
        }
    }

    /**
     * Marks the current lesson as playing in the playlist dialog, if it is open, using the list
     * index derived from the lesson number.
     */
    private void changePlaylistStatus(Lesson curLesson) {
        AudioPlaylistFragment frag = getAudioPlaylistFragment();
        if(frag != null) {
            int index = MultiMediaWorker.getIndexByNo(curLesson.lessonNo);
            frag.setPlayListPlaying(index);
        }
    }

    /**
     * progress is a fraction of the lesson, capped at 1; it is ignored while the user drags or
     * when it belongs to a lesson other than the one shown. With a max of 1000, 0.5 sets 500.
     */
    public void audioPlayerProgressChange(int lessonPos, float progress) {

        if(!isTrackingProgress && course.lastLesson - 1 == lessonPos) {
            if (progress > 1) {
                progress = 1;
            }

            sbAudio.setProgress( (int) (maxPro * progress) );
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        isFromUser = fromUser;
        Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
        
        if(curLesson != null) {
            int currentTime = MultiMediaWorker.getMediaPosition(progress, maxPro, curLesson.lessonDuration);
            MultiMediaWorker.setDurTimeMilli(tvCurTime, currentTime);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTrackingProgress = true;
        // Reset so that only changes made during this drag count toward a seek.
        isFromUser = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Service updates resume once the finger lifts; the seek happens only if the drag moved
        // the bar.
        isTrackingProgress = false;

        if(isFromUser) {
            Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
            
            if(curLesson != null) {
                int currentTime = MultiMediaWorker.getMediaPosition(sbAudio.getProgress(), maxPro, curLesson.lessonDuration);
                mService.changeTimePlayHandler(currentTime);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_audio_play:
                playClick();
                break;

            case R.id.btn_audio_pre:
                playPreClick();
                break;

            case R.id.btn_audio_next:
                playNextClick();
                break;

            case R.id.btn_audio_repeat_switch:
                changeRepeatMode();
                break;

            case R.id.btn_audio_playlist:
                playlistClick();
                break;

            case R.id.btn_audio_share:
                share();
                break;

            case R.id.btn_audio_return:
                pressBackBtn();
                break;
        }
    }

    /**
     * Toggles the playlist dialog: creates and shows it, opened at the current lesson, when
     * absent, and dismisses it when present; dismissAllowingStateLoss avoids an exception after
     * state has been saved.
     */
    private void playlistClick() {
        AudioPlaylistFragment frag = getAudioPlaylistFragment();

        if(frag == null) {
            frag = AudioPlaylistFragment.newInstance(course, book, course.lastLesson - 1);
            frag.setOnPlaylistClickListener(this);
            frag.show(fragmentManager, "frag_audio_playlist");
        }else {
            frag.dismissAllowingStateLoss();
        }
    }

    private AudioPlaylistFragment getAudioPlaylistFragment() {
        return (AudioPlaylistFragment) fragmentManager.findFragmentByTag("frag_audio_playlist");
    }

    /**
     * Flips between 2 and 1; any other stored value becomes 2 on the first click. The choice is
     * saved, redrawn and shown briefly in the hint.
     */
    private void changeRepeatMode() {
        if(repeatMode == 2) {
            repeatMode = 1;
        }else {
            repeatMode = 2;
        }
        MultiMediaPrefsWorker.setAudioRepeatMode(repeatMode);

        setRepeatView();

        resetHintAnim();
    }

    /**
     * Cancelling the running animations and the pending hide lets rapid taps restart the sequence:
     * slide in, then start sliding out 3000 ms after the slide-in begins.
     */
    private void resetHintAnim() {
        if(showHintAnim.isRunning()) {
            showHintAnim.cancel();
        }

        if(hideHintAnim.isRunning()) {
            hideHintAnim.cancel();
        }

        audioHandler.removeCallbacks(hideHintRunnable);

        showHintAnim.start();
        audioHandler.postDelayed(hideHintRunnable,3000);
    }

    private class HideHintRunnable implements Runnable {

        @Override
        public void run() {
            hideHintAnim.start();
        }
    }

    /**
     * Both animations move the hint's translationY between 0 and hintH over 300 ms, in opposite
     * directions; the views must already be found.
     */
    private void initHintAnim() {
        showHintAnim = ObjectAnimator.ofFloat(tvAudioHint, "translationY", 0, hintH);
        showHintAnim.setDuration(300);

        hideHintAnim = ObjectAnimator.ofFloat(tvAudioHint, "translationY", hintH, 0);
        hideHintAnim.setDuration(300);
    }

    /**
     * 设置播放模式图标
     */
    private void setRepeatView() {

        if (repeatMode == 2) {
            btnRepeatSwitch.setImageResource(R.mipmap.btn_audio_repeat_track);
            tvAudioHint.setText(R.string.repeat_track);
        } else {
            btnRepeatSwitch.setImageResource(R.mipmap.btn_audio_repeat_default);
            tvAudioHint.setText(R.string.repeat_list);
        }
    }

    /**
     * Pauses without recording the position, then opens sharing for the current lesson number and
     * the state's serialNo.
     */
    private void share() {
        mService.pausePlayAudioNotRecord();

        openShareDialog(book, course.lastLesson, viewerCourseState.serialNo);
    }

    /**
     * isPlaying is read before toggling, so after pausing the play icon shows and after starting
     * the pause icon shows.
     */
    private void playClick() {
        boolean isPlaying = mService.isPlayAudio();

        if (isPlaying) {
            mService.pausePlayAudio();
        } else {
            mService.startPlayAudio();
        }

        switchPlayPauseBtnIcon(isPlaying);
    }

    /**
     * True shows the play icon, meaning playback is paused; false shows the pause icon.
     */
    private void switchPlayPauseBtnIcon(boolean isShowPlayIcon) {
        if(isShowPlayIcon) {
            btnPlay.setImageResource(R.mipmap.btn_audio_play);
        }else {
            btnPlay.setImageResource(R.mipmap.btn_audio_pause);
        }
    }

    private void playPreClick() {
        mService.prePlayAudio();
    }

    private void playNextClick() {
        mService.nextPlayAudio();
    }

    /**
     * Only lesson numbers past courseTrial trigger anything: with courseTrial 3, lesson 4 opens
     * purchase when freeType is 2 or login when it is 1, and any other freeType does nothing.
     */
    private void checkLoginAndBuy(int newlastLesson) {
        //超出试读范围时，按收费类型提示购买或登录
        if (newlastLesson > course.courseTrial) {
            if (freeType == 2) {
                buyBook();
            } else if (freeType == 1) {
                userLogin();
            }
        }
    }

    @Override
    public void onBackPressed() {
        pressBackBtn();
    }

    /**
     * With no fragment back stack entries, back finishes the activity and quitActivity tears down
     * playback; otherwise back only pops the stack.
     */
    private void pressBackBtn() {
        if(fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();

            quitActivity();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * A started and bound service is destroyed only once it is stopped and has no bound clients,
     * so both unbind and stop are called. Unbinding here clears isBindRequested, so onDestroy
     * later skips a second unbind.
     */
    private void quitActivity() {
        if (course != null) {
            DownloadManager.getInstance().stopDownloadWhileExitViewer(course.courseId);
        }
        mService.pausePlayAudio();
        unbindLessonAudioService();
        stopLessonAudioService();
        BookViewerWorker.getInstance().deleteCacheDirByPath(getCacheDir().getAbsolutePath());
        sendQuitViewerBroadcast();
    }

    @Override
    public void onPlaylistPlayClick(Lesson lesson) {
        // Tapping the lesson that is already playing does nothing. Otherwise the current
        // lastLesson, not the tapped one, is checked for login or purchase, and the tapped lesson
        // then starts.
        boolean isPlaying = mService.isPlayAudio();

        if(!isPlaying || lesson.lessonNo != course.lastLesson) {
            checkLoginAndBuy(course.lastLesson);
            mService.startPlayAudioByNo(lesson.lessonNo);
        }
    }

    @Override
    public void onPlaylistPayClick() {
        buyBook();
    }

    /**
     * Pauses without recording the position and closes any share dialog before opening purchase
     * with this book's details.
     */
    private void buyBook() {
        mService.pausePlayAudioNotRecord();

        closeShareDialog();
        buyClick(book.id, 1, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover, book.type, true);
    }

    private void userLogin() {
        mService.pausePlayAudioNotRecord();

        closeShareDialog();
        loginClick(true);
    }

    /**
     * The gate compares the current lastLesson, not the tapped lesson, with the number of playable
     * lessons.
     */
    @Override
    public void onPlaylistDownloadClick(Lesson lesson) {
        if (course.lastLesson <= viewerCourseState.validLessonNo) {
            DownloadManager.getInstance().courseLessonJump(course.courseId, course.courseType, viewerCourseState.isOffLineRead, lesson.lessonNo);
        }
    }

    @Override
    public void onPlaylistPauseClick(Lesson lesson) {
        DownloadManager.getInstance().courseLessonPause(course.courseId, lesson.lessonNo);
    }

    @Override
    public void onPlaylistLoginClick() {
        userLogin();
    }

    /**
     * Updates the lesson's progress only when its index is below the lesson count and either
     * BookshelfWorker allows it for this book or the lesson is within the trial. A lesson not yet
     * in state 1 is switched to it and flagged, so the dialog can set up that row. The dialog gets
     * the update either way.
     */
    private void updatePro(Intent intent, int lessonNo) {
        int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
        int index = MultiMediaWorker.getIndexByNo(lessonNo);

        boolean isNoInit = false;

        if (index < getItemCount() && (BookshelfWorker.whetherChangeProgress(book) || lessonNo <= course.courseTrial)) {
            Lesson lesson = course.mLessons.get(index);
            lesson.lessonDownloadProgress = progress;

            if (lesson.lessonDownloadState != 1) {
                //此lesson未初始化，需要初始化为下载中状态
                isNoInit = true;
                lesson.lessonDownloadState = 1;
            }
        }

        AudioPlaylistFragment frag = getAudioPlaylistFragment();

        if(frag != null){
           frag.updateProgress(lessonNo,progress,isNoInit,index);
        }
    }

    /**
     * Applies the new state to the lesson before telling an open playlist dialog to redraw that
     * index.
     */
    private void changeStatusAndView(int lessonNo, int lessonState) {
        AudioPlaylistFragment frag = getAudioPlaylistFragment();

        int index = changeStatus(lessonNo, lessonState);

        if(frag != null) {
            frag.notifyAdapterWhenStatusChange(index);
        }
    }

    /**
     * Out-of-range indexes leave every lesson unchanged but are still returned to the caller. A
     * zero download progress is replaced by 3 when the state changes.
     */
    private int changeStatus(int lessonNo, int lessonState) {
        int index = MultiMediaWorker.getIndexByNo(lessonNo);

        if (index >= 0 && index < getItemCount()) {
            Lesson lesson = course.mLessons.get(index);

            lesson.lessonDownloadState = lessonState;

            if (lesson.lessonDownloadProgress == 0) {
                lesson.lessonDownloadProgress = 3;
            }
        }

        return index;
    }

    /**
     * Returns 0 when no course is loaded, which keeps the index checks above from reading
     * mLessons.
     */
    public int getItemCount() {
        return course != null ? course.mLessons.size() : 0;
    }
}
