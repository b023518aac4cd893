package com.md.block.app;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does and prints what is on screen: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        Host host = new Host();
        // launch() also follows what the app starts, so the wizard is in front when no credentials
        // are saved.
        host.launch();

        System.out.println("Activity in front: " + host.front.getClass().getName());
        System.out.println("  texts: " + Host.texts(host.front.getWindow().getDecorView()));
        // Lock windows are separate from the activity's window, so they are printed apart.
        for (View overlay : Host.overlays()) {
            System.out.println("Window over it: " + overlay.getClass().getSimpleName());
            System.out.println("  texts: " + Host.texts(overlay));
        }
    }
}
