/*
 * Keeps process-wide state that other code reaches through the static instance. It holds the
 * viewer flags and book id that screens share, the app info, the signed-in member, and shared
 * workers: a cached thread pool, memory and disk image caches, and a Volley request queue.
 * onCreate assigns instance first, so callers can rely on it only after the Application has been
 * created.
 */
package com.bravano.vvportal;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.image.ImageDiskCache;
import com.bravano.vvportal.tools.image.ImageMemoryCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    public static MyApplication instance;

    public boolean viewerLoginClickFlag;
    public boolean viewerPayClickFlag;
    public boolean notShowNoWifiDialog;
    /**
     * Cleared by VVPTokenActivity.sendQuitViewerBroadcast.
     */
    public boolean inViewer;
    public int inViewerBookId;

    public AppInfo appInfo;
    /** Null while nobody is signed in. */
    public Member member;

    public ExecutorService executorService;
    public ImageMemoryCache mMemoryCache;
    public ImageDiskCache mDiskCache;
    public RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        appInfo = new AppInfo();
        appInfo.appType = getResources().getInteger(R.integer.app_type);

        executorService = Executors.newCachedThreadPool();
        mMemoryCache = new ImageMemoryCache();
        // Sits under the app's cache directory, which Android may empty when storage runs low.
        mDiskCache = new ImageDiskCache(getCacheDir());
        mRequestQueue = Volley.newRequestQueue(this);
    }
}
