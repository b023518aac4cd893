package com.md.block.app;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android for the tests and the launcher: starts the activities and delivers the service
 * intents that the app sends, lets the main looper and AsyncTasks run, and reads the screen.
 */
class Host {

    ServiceController<MainService> service;
    Activity front;
    /** The "DO" actions handed to the service, and the activity intents for other apps. */
    List<String> sent = new ArrayList<>();
    List<Intent> outside = new ArrayList<>();
    /** The activities started from another one, with the one that waits for their result. */
    private final Map<Activity, Activity> callers = new HashMap<>();

    Host() {
        // AsyncTasks run inline on the calling thread, so their results are ready when run() idles
        // the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity, then hands on what it starts; returns the activity then in front. */
    Activity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        front = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        run();
        return front;
    }

    /** Starts the app as the launcher does. */
    Activity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /**
     * Runs the main looper and hands on what the app started, and the results of finished
     * activities, until nothing is left.
     */
    void run() {
        ShadowApplication shadowApp = shadowOf(app());
        boolean more = true;
        // Repeat until a pass finds nothing, since a started service or activity, or a delivered
        // result, can start more.
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent next;
            while ((next = shadowApp.getNextStartedService()) != null) {
                // One instance is created on first use and reused, as Android keeps a single
                // running service.
                if (service == null) {
                    service = Robolectric.buildService(MainService.class).create();
                }
                sent.add(next.getStringExtra("DO"));
                service.withIntent(next).startCommand(0, 0);
                more = true;
            }
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                // An intent without a component is meant for another app, such as a browser or
                // home. It is only recorded.
                if (next.getComponent() == null) {
                    outside.add(next);
                    continue;
                }
                Activity caller = front;
                front = Robolectric.buildActivity(classOf(next), next).setup().get();
                // A caller that is already finishing gets no result, so it is not recorded as
                // waiting.
                if (caller != null && !caller.isFinishing()) {
                    callers.put(front, caller);
                }
                more = true;
            }
            // Iterates over a copy, since entries are removed on the way.
            for (Activity done : new ArrayList<>(callers.keySet())) {
                if (done.isFinishing()) {
                    // The caller returns to the front and gets the result as onActivityResult
                    // would.
                    front = callers.remove(done);
                    shadowOf(front).receiveResult(done.getIntent(),
                            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                    more = true;
                }
            }
        }
    }

    /** Brings a package to the front and lets the service's next scan run. */
    void foreground(String packageName) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        // Dated 1 ms back so the event falls inside the window that getTopAppName queries up to
        // now.
        shadowOf(usm).addEvent(packageName, System.currentTimeMillis() - 1,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Moving the clock one second lets the service's next scheduled scan run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run();
    }

    /** Taps the digits on a PIN window. */
    static void type(View window, String digits) {
        for (char digit : digits.toCharArray()) {
            window.findViewById(app().getResources().getIdentifier(
                    "btn_num_" + digit, "id", app().getPackageName())).performClick();
        }
    }

    /** Draws the cells (row and column digits, 11 to 44) on a pattern window in one stroke. */
    static void draw(View window, int... cells) {
        View panel = window.findViewById(R.id.view_touch_panel);
        // A 4x4 grid over the panel's layout height in pixels. With height 400, size is 100, so
        // cell 23 touches x 250, y 150: row 2, column 3.
        float size = panel.getLayoutParams().height / 4f;
        for (int cell : cells) {
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                    (cell % 10 - 0.5f) * size, (cell / 10 - 0.5f) * size, 0));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static String message(View window) {
        return ((TextView) window.findViewById(R.id.tv_message)).getText().toString();
    }

    /** The lock windows now added to the WindowManager. */
    static List<View> overlays() {
        List<View> found = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            // Only the app's own views count; other windows Robolectric tracks are skipped.
            if (view.getClass().getName().startsWith("com.md.block.app")) {
                found.add(view);
            }
        }
        return found;
    }

    /** The texts of the visible TextViews under a view, buttons included. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view and everything under it give nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Only explicit intents can be built. run() sends the others to outside before calling
            // this.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
