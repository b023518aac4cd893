/*
 * Drives the lock service under Robolectric. Each test stores a credential and a locked NOTES app,
 * starts scanning, then brings packages to the front through the shared Host helper and checks
 * which lock window, if any, is overlaid. The tests cover PIN, pattern and fingerprint unlocks,
 * relocking after screen off or after a timeout, unlocking from the list while the app is open,
 * and closing the window with Home or Back. After each intent or broadcast the tests call
 * host.run() before asserting, so the assertions see the work that call triggered.
 */
package com.md.block.app;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.md.block.app.model.AppItem;
import com.md.block.app.model.AppRepository;
import com.md.block.app.model.CredentialItem;
import com.md.block.app.model.CredentialRepository;
import com.md.block.app.util.Consts;
import com.md.block.app.util.Utils;
import com.md.block.app.window.MyLayoutFP;
import com.md.block.app.window.MyLayoutPattern;
import com.md.block.app.window.MyLayoutPin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private static final String NOTES = "com.example.notes";
    private static final String OTHER = "com.example.other";

    /**
     * JUnit builds a new instance for each test method, so every test gets its own Host and its
     * own service.
     */
    private final Context ctx = Host.app();
    private final Host host = new Host();

    /**
     * Stores PIN "1234" and pattern "111222" with the given type and relock value, and marks NOTES
     * as locked. Both writes come before ACTION_START_SCAN is sent and run, so the service has
     * both when it starts.
     */
    private void lockNotes(int typeAuthentication, int typeRelock) {
        CredentialRepository.updateItem(ctx, new CredentialItem(typeAuthentication, "1234", "111222", typeRelock));
        AppRepository.updateInsertItem(ctx, new AppItem(NOTES, "Notes", null, true));
        Utils.sendService(ctx, MainService.ACTION_START_SCAN);
        host.run();
    }

    /**
     * Asserts there is exactly one overlay before returning it, so a second lock window stacked on
     * the first fails the test.
     */
    private View onlyWindow() {
        assertEquals(1, Host.overlays().size());
        return Host.overlays().get(0);
    }

    /**
     * True while the service handler has an HDL_SCAN message pending, which tells whether scanning
     * is still scheduled.
     */
    private boolean scanning() {
        return host.service.get().mHandler.hasMessages(MainService.HDL_SCAN);
    }

    /**
     * Broadcasts a screen action as the system would, then runs the work it triggers.
     */
    private void screen(String action) {
        ctx.sendBroadcast(new Intent(action));
        host.run();
    }

    @Test
    public void pinUnlocksUntilTheScreenGoesOff() {
        lockNotes(Consts.AUTH_PIN, 555);
        // Only NOTES is locked, so another app in front gets no window.
        host.foreground(OTHER);
        assertTrue(Host.overlays().isEmpty());

        host.foreground(NOTES);
        View window = onlyWindow();
        assertTrue(window instanceof MyLayoutPin);
        // A wrong PIN keeps the window open and shows wrong_pin.
        Host.type(window, "0000");
        assertEquals(ctx.getString(R.string.wrong_pin), Host.message(window));
        Host.type(window, "1234");
        host.run();
        assertTrue(Host.overlays().isEmpty());
        assertTrue(host.sent.contains(MainService.ACTION_SUCCESSFULLY_AUTH));

        // With relock 555, switching away and back after a correct PIN shows nothing until the
        // screen turns off.
        host.foreground(OTHER);
        host.foreground(NOTES);
        assertTrue(Host.overlays().isEmpty());

        // Screen off stops scanning and screen on resumes it. The earlier unlock is then gone, so
        // NOTES asks for the PIN again.
        screen(Intent.ACTION_SCREEN_OFF);
        assertFalse(scanning());
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(scanning());
        host.foreground(OTHER);
        host.foreground(NOTES);
        assertTrue(onlyWindow() instanceof MyLayoutPin);

        // Once the service is destroyed, no scan message is left queued.
        host.service.destroy();
        assertFalse(scanning());
    }

    @Test
    public void aTimeoutAsksAgainOnceItHasPassed() throws InterruptedException {
        lockNotes(Consts.AUTH_PIN, 1000);
        host.foreground(NOTES);
        Host.type(onlyWindow(), "1234");
        host.run();

        host.foreground(OTHER);
        host.foreground(NOTES);
        assertTrue(Host.overlays().isEmpty());

        host.foreground(OTHER);
        // This real sleep of 1100 ms is longer than the 1000 passed as relock. That lets the
        // unlock lapse, so NOTES asks for the PIN again.
        Thread.sleep(1100);
        host.foreground(NOTES);
        Host.type(onlyWindow(), "1234");
        host.run();

        // Unlocked from the list while open, the app is left without a crash.
        AppRepository.updateInsertItem(ctx, new AppItem(NOTES, "Notes", null, false));
        Utils.sendService(ctx, MainService.ACTION_UPDATE_LOCKED_LIST);
        host.run();
        host.foreground(OTHER);
        assertTrue(Host.overlays().isEmpty());
    }

    @Test
    public void patternTakesOnlyNewNeighbourCells() {
        lockNotes(Consts.AUTH_PATTERN, 555);
        host.foreground(NOTES);
        View window = onlyWindow();
        assertTrue(window instanceof MyLayoutPattern);

        // Two cells do not match the stored pattern, so wrong_pattern is shown.
        Host.draw(window, 11, 12);
        assertEquals(ctx.getString(R.string.wrong_pattern), Host.message(window));
        // The diagonal 22, the repeated 12 and the revisited 11 are skipped: 11 12 22.
        Host.draw(window, 11, 22, 12, 12, 11, 22);
        host.run();
        assertTrue(Host.overlays().isEmpty());
        assertTrue(host.sent.contains(MainService.ACTION_SUCCESSFULLY_AUTH));
    }

    @Test
    public void fingerprintUnlocksThroughActivityFP() {
        lockNotes(Consts.AUTH_FINGERPRINT, 555);
        host.foreground(NOTES);
        // The fingerprint type brings ActivityFP to the front and overlays MyLayoutFP on it.
        assertTrue(host.front instanceof ActivityFP);
        View window = onlyWindow();
        assertTrue(window instanceof MyLayoutFP);

        // Robolectric's fingerprint shadow drives the callbacks. A failure shows
        // fingerprint_not_recognized, and a success removes the window, finishes ActivityFP and
        // sends ACTION_SUCCESSFULLY_AUTH.
        ShadowFingerprintManager fingerprints = Shadow.extract(ctx.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.authenticationFails();
        assertEquals(ctx.getString(R.string.fingerprint_not_recognized), Host.message(window));

        fingerprints.authenticationSucceeds();
        host.run();
        assertTrue(Host.overlays().isEmpty());
        assertTrue(host.front.isFinishing());
        assertTrue(host.sent.contains(MainService.ACTION_SUCCESSFULLY_AUTH));
    }

    @Test
    public void homeAndBackCloseTheLockWindow() {
        lockNotes(Consts.AUTH_PIN, 555);
        host.foreground(NOTES);
        // The "homekey" reason on ACTION_CLOSE_SYSTEM_DIALOGS is how the Home press is reported,
        // and it removes the window.
        ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        host.run();
        assertTrue(Host.overlays().isEmpty());

        host.foreground(OTHER);
        host.foreground(NOTES);
        // Back on the lock window closes it. The first intent recorded in host.outside carries
        // CATEGORY_HOME, so the user goes to the launcher rather than back to the locked app.
        onlyWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run();
        assertTrue(Host.overlays().isEmpty());
        assertTrue(host.outside.get(0).hasCategory(Intent.CATEGORY_HOME));
    }
}
