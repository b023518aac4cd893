package com.md.block.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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
 * relock rule, saved in t_credentials. Returns RESULT_OK once saved.
 */
public class ActivityWizard extends AppCompatActivity {

    public static final String BROADCAST_ACTION = "md.block.intent.action.wizard";

    private boolean isBlackTheme;
    private CredentialItem credentials;
    private int[] relockValues;

    private RadioGroup rgAuth;
    private Spinner spRelock;
    private TextView tvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isBlackTheme = Utils.readPreferenceBoolean(this, R.string.pref_key_black_theme, false);
        if (isBlackTheme) {
            setTheme(R.style.AppThemeBlack_NoActionBar);
        }
        setContentView(R.layout.activity_wizard);

        credentials = CredentialRepository.getItem(this);
        relockValues = getResources().getIntArray(R.array.relock_values);

        rgAuth = (RadioGroup) findViewById(R.id.rg_auth);
        spRelock = (Spinner) findViewById(R.id.sp_relock);
        tvMessage = (TextView) findViewById(R.id.tv_message);

        // The radio buttons stand in the order of Consts.AUTH_*.
        rgAuth.check(rgAuth.getChildAt(credentials.getTypeAuthentication()).getId());
        for (int i = 0; i < relockValues.length; i++) {
            if (relockValues[i] == credentials.getTypeRelock()) {
                spRelock.setSelection(i);
            }
        }

        findViewById(R.id.btn_pin).setOnClickListener(onClickListener);
        findViewById(R.id.btn_pattern).setOnClickListener(onClickListener);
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
                    new MyWindowPin(ActivityWizard.this, null, null, isBlackTheme).show();
                    break;
                case R.id.btn_pattern:
                    new MyWindowPattern(ActivityWizard.this, null, null, isBlackTheme).show();
                    break;
                case R.id.btn_save:
                    save();
                    break;
            }
        }
    };

    /**
     * A PIN lock needs a PIN, a pattern lock a pattern, and a fingerprint lock either of them, since
     * MainActivity reads both empty as no credentials at all.
     */
    private void save() {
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
                secret = credentials.getPassword() + credentials.getPattern();
                break;
        }
        if (secret.equals("")) {
            tvMessage.setText(getString(R.string.set_pin_or_pattern));
            return;
        }

        credentials.setTypeAuthentication(type);
        credentials.setTypeRelock(relockValues[spRelock.getSelectedItemPosition()]);
        CredentialRepository.updateItem(this, credentials);
        Utils.sendService(this, "md_block_update_credentials");

        setResult(RESULT_OK);
        finish();
    }

    // The create-mode windows send the confirmed PIN or pattern here.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("DO");
            if ("md_block_password".equals(action)) {
                credentials.setPassword(intent.getStringExtra("str_param"));
                tvMessage.setText(getString(R.string.pin_set));
            } else if ("md_block_pattern".equals(action)) {
                credentials.setPattern(intent.getStringExtra("str_param"));
                tvMessage.setText(getString(R.string.pattern_set));
            }
        }
    };
}
