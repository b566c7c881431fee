package com.bravano.vvportal.tools;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.bravano.vvportal.MyApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Local broadcasts: delivered in this process, on the main thread, as the same Intent object to
 * each receiver whose filter matches the action.
 */
public class BroadcastTool {
    private static final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.put(receiver, filter);
        }
    }

    /** A null receiver is allowed and does nothing. */
    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            synchronized (receivers) {
                receivers.remove(receiver);
            }
        }
    }

    public static void sendLocalBroadcast(final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<BroadcastReceiver> targets = new ArrayList<>();
                synchronized (receivers) {
                    for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                        if (entry.getValue().matchAction(intent.getAction())) {
                            targets.add(entry.getKey());
                        }
                    }
                }
                for (BroadcastReceiver receiver : targets) {
                    // A receiver unregistered by an earlier one in this round gets nothing.
                    synchronized (receivers) {
                        if (!receivers.containsKey(receiver)) continue;
                    }
                    receiver.onReceive(MyApplication.instance, intent);
                }
            }
        });
    }
}
