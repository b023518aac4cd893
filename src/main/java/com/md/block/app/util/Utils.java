package com.md.block.app.util;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.md.block.app.MainService;
import com.md.block.app.R;

public class Utils {

    /**
     * How far back getTopAppName looks for foreground events.
     */
    private static final long TOP_APP_WINDOW_MS = 10000;

    public static boolean readPreferenceBoolean(Context ctx, int keyResId, boolean def) {
        // def is returned when the key has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean(ctx.getString(keyResId), def);
    }

    public static void savePreferenceBoolean(Context ctx, int keyResId, boolean value) {
        // apply() writes to disk in the background, but a read right after already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(keyResId), value).apply();
    }

    /**
     * Starts MainService with the action in the "DO" extra, where onStartCommand reads it.
     */
    public static void sendService(Context ctx, String action) {
        Intent intent = new Intent(ctx, MainService.class);
        intent.putExtra("DO", action);
        // onStartCommand runs for every intent, whether or not the service is already running.
        ctx.startService(intent);
    }

    /**
     * Hides the status bar of the activity's window when pref_key_fullscreen is on (the default),
     * and shows it when off.
     */
    public static void setScreenMode(Context ctx) {
        if (readPreferenceBoolean(ctx, R.string.pref_key_fullscreen, true)) {
            ((Activity) ctx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity) ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * The package of the latest MOVE_TO_FOREGROUND event of the last few seconds, or "" when there
     * is none.
     */
    public static String getTopAppName(Context ctx) {
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Only the last 10 s are searched. An app that came to front at 0 s and is queried at 12 s
        // has no event in 2..12 s, so the result is "".
        UsageEvents events = usm.queryEvents(now - TOP_APP_WINDOW_MS, now);

        String topApp = "";
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Events come in time order, so the last match is the latest.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                topApp = event.getPackageName();
            }
        }
        return topApp;
    }
}
