package com.md.block.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android for the tests and the launcher: starts the activities and delivers the service
 * intents that the app sends, lets the main looper and AsyncTasks run, and reads the screen.
 */
class Host {

    ServiceController<MainService> service;
    Activity front;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity, then each activity and service intent of this app that follows. */
    Activity start(Intent intent) {
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        front = activity;
        run();
        return activity;
    }

    /** Runs the main looper and hands on what the app started, until nothing is left. */
    void run() {
        ShadowApplication shadowApp = shadowOf(app());
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent next;
            while ((next = shadowApp.getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(MainService.class).create();
                }
                service.withIntent(next).startCommand(0, 0);
                more = true;
            }
            next = shadowApp.peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app().getPackageName())) {
                shadowApp.getNextStartedActivity();
                front = Robolectric.buildActivity(classOf(next), next).setup().get();
                more = true;
            }
        }
    }

    /** The lock windows now added to the WindowManager. */
    static List<View> overlays() {
        List<View> found = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (view.getClass().getName().startsWith("com.md.block.app")) {
                found.add(view);
            }
        }
        return found;
    }

    /** The texts of the visible TextViews under a view, buttons included. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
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
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
