/*
 * Exercises the first-run setup wizard. With no credential, launching the app shows
 * ActivityWizard, whose buttons open create-mode PIN or pattern windows that want the secret
 * twice. Its Save button checks the choice, stores the credential and returns to MainActivity. The
 * tests cover a matching PIN with the relock and fullscreen options, saves that are refused, and a
 * pattern with the dark theme. They read host.sent for actions sent to the service and
 * host.outside for intents such as settings or home.
 */
package com.md.block.app;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.md.block.app.model.CredentialItem;
import com.md.block.app.model.CredentialRepository;
import com.md.block.app.util.Consts;
import com.md.block.app.window.MyLayoutPin;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private final Context ctx = Host.app();
    private final Host host = new Host();

    /**
     * The cast fails unless the first launch puts ActivityWizard in front.
     */
    private ActivityWizard firstRun() {
        return (ActivityWizard) host.launch();
    }

    /** Taps a wizard button that opens a create-mode window, and returns that window. */
    private static View open(ActivityWizard wizard, int buttonId) {
        wizard.findViewById(buttonId).performClick();
        return Host.overlays().get(0);
    }

    /**
     * Runs the work that Save triggers, so the actions it sends are in host.sent before the test
     * asserts.
     */
    private void save(ActivityWizard wizard) {
        wizard.findViewById(R.id.btn_save).performClick();
        host.run();
    }

    @Test
    public void firstRunSetsAPinEnteredTwice() {
        ActivityWizard wizard = firstRun();
        // The instance is captured while the wizard is up, so the test can later check that this
        // same MainActivity comes back to the front.
        MainActivity main = (MainActivity) MainActivity.Instance;

        View window = open(wizard, R.id.btn_pin);
        // The first entry asks again with enter_new_pin_again, and a matching second entry closes
        // the window.
        Host.type(window, "1234");
        assertEquals(ctx.getString(R.string.enter_new_pin_again), Host.message(window));
        Host.type(window, "1234");
        host.run();
        assertTrue(Host.overlays().isEmpty());

        ((Spinner) wizard.findViewById(R.id.sp_relock)).setSelection(2);
        wizard.findViewById(R.id.cb_fullscreen).performClick();
        save(wizard);
        CredentialItem saved = CredentialRepository.getItem(ctx);
        assertEquals(Consts.AUTH_PIN, saved.getTypeAuthentication());
        assertEquals("1234", saved.getPassword());
        assertEquals(60000, saved.getTypeRelock());
        assertTrue(host.sent.contains(MainService.ACTION_UPDATE_CREDENTIALS));
        // RESULT_OK reached MainActivity, which showed the status bar again.
        assertSame(main, host.front);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Leaving the app after the wizard finishes the main screen, so it asks again.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        assertTrue(main.isFinishing());

        // With a PIN saved, a new launch shows the PIN window instead of the wizard, and the right
        // PIN removes it without host.run().
        host.launch();
        assertTrue(Host.overlays().get(0) instanceof MyLayoutPin);
        Host.type(Host.overlays().get(0), "1234");
        assertTrue(Host.overlays().isEmpty());
    }

    @Test
    public void mismatchesAndMissingCredentialsAreRefused() {
        ActivityWizard wizard = firstRun();
        // Saving with nothing set shows set_pin_or_pattern on the wizard, keeps it open and leaves
        // the password empty.
        save(wizard);
        assertEquals(ctx.getString(R.string.set_pin_or_pattern),
                Host.message(wizard.getWindow().getDecorView()));
        assertFalse(wizard.isFinishing());
        assertEquals("", CredentialRepository.getItem(ctx).getPassword());

        // Back closes a create-mode window and stays in the app.
        open(wizard, R.id.btn_pin).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run();
        assertTrue(Host.overlays().isEmpty());
        assertTrue(host.outside.isEmpty());

        View window = open(wizard, R.id.btn_pin);
        // The eight digits act as a first entry and a repeat: 1234 against 1235 gives
        // not_match_pin. Then 5678 twice sets the PIN, which the last assertion reads back.
        Host.type(window, "12341235");
        assertEquals(ctx.getString(R.string.not_match_pin), Host.message(window));
        Host.type(window, "56785678");
        host.run();

        window = open(wizard, R.id.btn_pattern);
        // Drawing 11 12 22 and then only 11 12 gives not_match_pattern, and the PIN set before is
        // kept.
        Host.draw(window, 11, 12, 22);
        Host.draw(window, 11, 12);
        assertEquals(ctx.getString(R.string.not_match_pattern), Host.message(window));

        // Fingerprint needs the sensor, then an enrolled finger.
        ((RadioGroup) wizard.findViewById(R.id.rg_auth)).check(R.id.rb_fingerprint);
        // Without sensor hardware, Save is refused with no_fingerprint_sensor.
        save(wizard);
        assertEquals(ctx.getString(R.string.no_fingerprint_sensor),
                Host.message(wizard.getWindow().getDecorView()));
        ShadowFingerprintManager fingerprints = Shadow.extract(ctx.getSystemService(Context.FINGERPRINT_SERVICE));
        // With hardware but no enrolled finger, Save opens the security settings, and the wizard
        // stays open.
        fingerprints.setIsHardwareDetected(true);
        save(wizard);
        Intent security = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, security.getAction());
        assertFalse(wizard.isFinishing());

        // With one enrolled finger, Save stores the fingerprint type and keeps PIN 5678.
        fingerprints.setDefaultFingerprints(1);
        save(wizard);
        assertEquals(Consts.AUTH_FINGERPRINT, CredentialRepository.getItem(ctx).getTypeAuthentication());
        assertEquals("5678", CredentialRepository.getItem(ctx).getPassword());
    }

    @Test
    public void aPatternAndTheDarkThemeRestartMainActivityThemed() {
        ActivityWizard wizard = firstRun();
        ((RadioGroup) wizard.findViewById(R.id.rg_auth)).check(R.id.rb_pattern);
        View window = open(wizard, R.id.btn_pattern);
        Host.draw(window, 11, 12, 22);
        Host.draw(window, 11, 12, 22);
        host.run();
        assertTrue(Host.overlays().isEmpty());

        // The dark theme box makes Save send ACTION_UPDATE_THEME, and the MainActivity in front
        // then uses AppThemeBlack_NoActionBar.
        wizard.findViewById(R.id.cb_black_theme).performClick();
        save(wizard);
        CredentialItem saved = CredentialRepository.getItem(ctx);
        assertEquals(Consts.AUTH_PATTERN, saved.getTypeAuthentication());
        assertEquals("111222", saved.getPattern());
        assertTrue(host.sent.contains(MainService.ACTION_UPDATE_THEME));
        assertEquals(R.style.AppThemeBlack_NoActionBar, ((MainActivity) host.front).getThemeResId());
        assertTrue(Host.overlays().isEmpty());
    }
}
