/*
 * Tells whether the device has a connected active network through the app's connectivity service;
 * no active network counts as unavailable.
 */
package com.bravano.vvportal.worker.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravano.vvportal.MyApplication;

public class RequestWorker {

    public static boolean networkIsAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
