/*
 * Shows MyWindowFP over this activity for the app looked up from the extra, in the theme from
 * preferences, and listens for the window's finish message on a local receiver that lives from
 * onCreate to onDestroy.
 */
package com.md.block.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.md.block.app.model.AppRepository;
import com.md.block.app.util.Utils;
import com.md.block.app.window.MyWindowFP;

/**
 * Holds the foreground while MyWindowFP asks for the fingerprint of the app named by the
 * "appPackageName" extra; finishes when the window sends md_block_activityfp_finish.
 */
public class ActivityFP extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses MainActivity's action, so any local broadcast on it reaches this receiver; only one
        // DO value acts here.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter(MainActivity.BROADCAST_ACTION));

        boolean isBlackTheme = Utils.readPreferenceBoolean(this, R.string.pref_key_black_theme, false);
        new MyWindowFP(this,
                AppRepository.getItem(this, getIntent().getStringExtra("appPackageName")),
                isBlackTheme).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Constant first, so an intent without a DO extra compares false instead of throwing.
            if ("md_block_activityfp_finish".equals(intent.getStringExtra("DO"))) {
                finish();
            }
        }
    };
}
