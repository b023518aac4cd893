/*
 * Loads the stored credentials row and relock values, then sets the auth radio button by the
 * stored type's index and the spinner by matching value. The PIN and pattern buttons open
 * create-mode windows whose confirmed value comes back through the local receiver into the
 * in-memory credentials object. Nothing is written until save checks that the chosen type has a
 * secret and, for fingerprint, a usable sensor; it then stores the row and preferences and
 * notifies MainService.
 */
package com.md.block.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.md.block.app.model.CredentialItem;
import com.md.block.app.model.CredentialRepository;
import com.md.block.app.util.Consts;
import com.md.block.app.util.Utils;
import com.md.block.app.window.MyWindowPattern;
import com.md.block.app.window.MyWindowPin;

/**
 * Settings wizard: a new PIN or pattern (each entered twice in its window), the auth type and the
 * relock rule, saved in t_credentials, with the dark theme and full screen preferences and links to
 * the permissions that MainService needs. Returns RESULT_OK once saved.
 */
public class ActivityWizard extends AppCompatActivity {

    /**
     * The create-mode windows broadcast on this action; onCreate registers the receiver for it.
     */
    public static final String BROADCAST_ACTION = "md.block.intent.action.wizard";

    private boolean isBlackTheme;
    /**
     * Edited in memory by the receiver and by save; leaving without saving keeps the stored row.
     */
    private CredentialItem credentials;
    /**
     * In spinner order, so position i stands for relockValues[i] both when loading and saving.
     */
    private int[] relockValues;

    private RadioGroup rgAuth;
    private Spinner spRelock;
    private TextView tvMessage;
    private CheckBox cbBlackTheme;
    private CheckBox cbFullscreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setContentView, since setTheme only affects views inflated after it; the
        // same flag is passed to the windows.
        isBlackTheme = Utils.readPreferenceBoolean(this, R.string.pref_key_black_theme, false);
        if (isBlackTheme) {
            setTheme(R.style.AppThemeBlack_NoActionBar);
        }
        setContentView(R.layout.activity_wizard);

        credentials = CredentialRepository.getItem(this);
        relockValues = getResources().getIntArray(R.array.relock_values);

        rgAuth = findViewById(R.id.rg_auth);
        spRelock = findViewById(R.id.sp_relock);
        tvMessage = findViewById(R.id.tv_message);
        cbBlackTheme = findViewById(R.id.cb_black_theme);
        cbFullscreen = findViewById(R.id.cb_fullscreen);
        cbBlackTheme.setChecked(isBlackTheme);
        cbFullscreen.setChecked(Utils.readPreferenceBoolean(this, R.string.pref_key_fullscreen, true));

        // The radio buttons stand in the order of Consts.AUTH_*.
        rgAuth.check(rgAuth.getChildAt(credentials.getTypeAuthentication()).getId());
        // Selects the entry whose value equals the stored relock; with no match the spinner stays
        // on its first entry.
        for (int i = 0; i < relockValues.length; i++) {
            if (relockValues[i] == credentials.getTypeRelock()) {
                spRelock.setSelection(i);
            }
        }

        findViewById(R.id.btn_pin).setOnClickListener(onClickListener);
        findViewById(R.id.btn_pattern).setOnClickListener(onClickListener);
        findViewById(R.id.btn_overlay).setOnClickListener(onClickListener);
        findViewById(R.id.btn_usage_access).setOnClickListener(onClickListener);
        findViewById(R.id.btn_save).setOnClickListener(onClickListener);

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_pin:
                    // Nulls open the window to set a new PIN instead of checking one; the result
                    // arrives in mMessageReceiver.
                    new MyWindowPin(ActivityWizard.this, null, null, isBlackTheme).show();
                    break;
                case R.id.btn_pattern:
                    new MyWindowPattern(ActivityWizard.this, null, null, isBlackTheme).show();
                    break;
                case R.id.btn_overlay:
                    // The package: URI opens this app's own entry in the overlay settings.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), Consts.RC_MANAGE_OVERLAY_PERMISSION);
                    break;
                case R.id.btn_usage_access:
                    startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                            Consts.RC_USAGE_ACCESS_SETTINGS);
                    break;
                case R.id.btn_save:
                    save();
                    break;
            }
        }
    };

    /**
     * A PIN lock needs a PIN, a pattern lock a pattern, and a fingerprint lock either of them, since
     * MainActivity reads both empty as no credentials at all. Fingerprint also needs the sensor and
     * an enrolled finger; with none enrolled the security settings open.
     */
    private void save() {
        // Index of the checked button among the group's children, which follow the Consts.AUTH_*
        // order as in onCreate.
        int type = rgAuth.indexOfChild(findViewById(rgAuth.getCheckedRadioButtonId()));
        String secret;
        switch (type) {
            case Consts.AUTH_PIN:
                secret = credentials.getPassword();
                break;
            case Consts.AUTH_PATTERN:
                secret = credentials.getPattern();
                break;
            default:
                // Fingerprint takes either credential: the concatenation is empty only when both
                // are, e.g. PIN 1234 and no pattern gives 1234.
                secret = credentials.getPassword() + credentials.getPattern();
                break;
        }
        if (secret.equals("")) {
            tvMessage.setText(getString(R.string.set_pin_or_pattern));
            return;
        }
        // Checked after the secret, so a missing PIN or pattern is reported before the sensor;
        // each failure returns before anything is saved.
        if (type == Consts.AUTH_FINGERPRINT) {
            FingerprintManager fm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (fm == null || !fm.isHardwareDetected()) {
                tvMessage.setText(getString(R.string.no_fingerprint_sensor));
                return;
            }
            if (!fm.hasEnrolledFingerprints()) {
                // Returns without saving, so the user presses save again after enrolling a finger.
                startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS),
                        Consts.RC_SECURITY_SETTINGS);
                return;
            }
        }

        credentials.setTypeAuthentication(type);
        // Maps the spinner position back through the same array used in onCreate.
        credentials.setTypeRelock(relockValues[spRelock.getSelectedItemPosition()]);
        CredentialRepository.updateItem(this, credentials);
        Utils.savePreferenceBoolean(this, R.string.pref_key_black_theme, cbBlackTheme.isChecked());
        Utils.savePreferenceBoolean(this, R.string.pref_key_fullscreen, cbFullscreen.isChecked());
        // Sent after the row and preferences are written, so the service can reload the new
        // values.
        Utils.sendService(this, MainService.ACTION_UPDATE_CREDENTIALS);
        Utils.sendService(this, MainService.ACTION_UPDATE_THEME);

        // Otherwise the caller gets the default canceled result, as on Back.
        setResult(RESULT_OK);
        finish();
    }

    // The create-mode windows send the confirmed PIN or pattern here.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("DO");
            // Values come in str_param; any other DO value is ignored.
            if ("md_block_password".equals(action)) {
                // Only the password changes, so a pattern set earlier stays and fingerprint may
                // use either.
                credentials.setPassword(intent.getStringExtra("str_param"));
                tvMessage.setText(getString(R.string.pin_set));
            } else if ("md_block_pattern".equals(action)) {
                credentials.setPattern(intent.getStringExtra("str_param"));
                tvMessage.setText(getString(R.string.pattern_set));
            }
        }
    };
}
