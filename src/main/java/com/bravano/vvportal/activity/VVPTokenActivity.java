/*
 * Base activity that gives each screen a FragmentManager and a main-thread Handler, both set in
 * onCreate. It adds helpers that pass sign-in and payment on to their handlers, show a
 * network-error toast, and announce leaving the viewer.
 */
package com.bravano.vvportal.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.stub.BillingStandIn;
import com.bravano.vvportal.stub.SignInStandIn;
import com.bravano.vvportal.tools.BroadcastTool;

/**
 * Base of the app's screens: sign-in, payment and the quit-viewer broadcast. Sign-in and payment
 * are outside services, handed on to their stand-ins.
 */
public class VVPTokenActivity extends Activity {
    /**
     * Available to subclasses only after super.onCreate has run.
     */
    protected FragmentManager fragmentManager;
    protected Handler vvpHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
        // Bound to the main looper, so posted work runs on the UI thread whichever thread posts
        // it.
        vvpHandler = new Handler(Looper.getMainLooper());
    }

    public void showLoginDialog(boolean addStatusBarH) {
        SignInStandIn.showLoginDialog(this);
    }

    public void showPayFragment(int id, int type, int bookType, String name, String companyIdentifier, String identifier,
                                int companyId, String cover, boolean addStatusBarH) {
        BillingStandIn.pay(this, id, type, bookType, name);
    }

    public void networkErrorToast() {
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    public void sendQuitViewerBroadcast() {
        // Cleared before sending, so any receiver of the broadcast already sees the app as out of
        // the viewer.
        MyApplication.instance.inViewer = false;
        BroadcastTool.sendLocalBroadcast(new Intent("quit_viewer"));
    }
}
