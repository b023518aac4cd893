package com.md.block.app;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.md.block.app.model.CredentialItem;
import com.md.block.app.model.CredentialRepository;
import com.md.block.app.util.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private final Context ctx = Host.app();
    private final Host host = new Host();

    private ActivityWizard firstRun() {
        return (ActivityWizard) host.launch();
    }

    @Test
    public void firstRunSetsAPinEnteredTwice() {
        ActivityWizard wizard = firstRun();

        // Back closes a create-mode window and stays in the app.
        wizard.findViewById(R.id.btn_pin).performClick();
        View window = Host.overlays().get(0);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run();
        assertTrue(Host.overlays().isEmpty());
        assertTrue(host.outside.isEmpty());

        wizard.findViewById(R.id.btn_pin).performClick();
        window = Host.overlays().get(0);
        Host.type(window, "1234");
        assertEquals(ctx.getString(R.string.enter_new_pin_again), Host.message(window));
        Host.type(window, "1235");
        assertEquals(ctx.getString(R.string.not_match_pin), Host.message(window));
        Host.type(window, "12341234");
        host.run();
        assertTrue(Host.overlays().isEmpty());

        ((Spinner) wizard.findViewById(R.id.sp_relock)).setSelection(2);
        wizard.findViewById(R.id.btn_save).performClick();
        host.run();
        CredentialItem saved = CredentialRepository.getItem(ctx);
        assertEquals(Consts.AUTH_PIN, saved.getTypeAuthentication());
        assertEquals("1234", saved.getPassword());
        assertEquals(60000, saved.getTypeRelock());
        assertTrue(host.sent.contains(MainService.ACTION_UPDATE_CREDENTIALS));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aPatternLockNeedsAPatternDrawnTwice() {
        ActivityWizard wizard = firstRun();
        ((RadioGroup) wizard.findViewById(R.id.rg_auth)).check(R.id.rb_pattern);
        wizard.findViewById(R.id.btn_save).performClick();
        assertEquals(ctx.getString(R.string.set_pin_or_pattern),
                Host.message(wizard.getWindow().getDecorView()));
        assertFalse(wizard.isFinishing());

        wizard.findViewById(R.id.btn_pattern).performClick();
        View window = Host.overlays().get(0);
        Host.draw(window, 11, 12, 22);
        Host.draw(window, 11, 12);
        assertEquals(ctx.getString(R.string.not_match_pattern), Host.message(window));
        Host.draw(window, 11, 12, 22);
        Host.draw(window, 11, 12, 22);
        host.run();
        assertTrue(Host.overlays().isEmpty());

        wizard.findViewById(R.id.btn_save).performClick();
        CredentialItem saved = CredentialRepository.getItem(ctx);
        assertEquals(Consts.AUTH_PATTERN, saved.getTypeAuthentication());
        assertEquals("111222", saved.getPattern());
        assertTrue(wizard.isFinishing());
    }
}
