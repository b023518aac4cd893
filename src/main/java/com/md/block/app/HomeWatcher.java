/*
 * Registers one receiver on the given context in startWatch and maps the broadcast's reason to the
 * listener: homekey to onHomePressed, recentapps to onHomeLongPressed.
 */
package com.md.block.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the home key is pressed (and held), from the system's
 * ACTION_CLOSE_SYSTEM_DIALOGS broadcast and its "reason" extra.
 */
public class HomeWatcher {

    private Context context;
    private OnHomePressedListener listener;

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        // Set the listener first: the receiver calls it with no null check.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Constants first, so a broadcast without a reason matches neither branch and is
            // ignored.
            if ("homekey".equals(reason)) {
                listener.onHomePressed();
            } else if ("recentapps".equals(reason)) {
                listener.onHomeLongPressed();
            }
        }
    };
}
