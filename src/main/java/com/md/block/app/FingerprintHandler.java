package com.md.block.app;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.md.block.app.util.Utils;
import com.md.block.app.window.MyWindowFP;

/**
 * Runs the fingerprint authentication of a MyWindowFP: success closes the window and, for another
 * app, reports it to the service; a failure or error shows why in the window.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private MyWindowFP window;

    public FingerprintHandler(MyWindowFP window) {
        this.window = window;
    }

    /**
     * cryptoObject may be null: MyWindowFP passes null when the key store is missing.
     */
    public void doAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // The CancellationSignal is not kept, so this scan cannot be cancelled from here. A null
        // handler delivers the callbacks on the main looper, where they may touch the window's
        // views.
        manager.authenticate(cryptoObject, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        window.hide();
        // In self mode success only closes the window. Otherwise the service is also told with
        // md_block_successfully_auth.
        if (!window.isSelfMode) {
            Utils.sendService(window.context, "md_block_successfully_auth");
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A failed match does not end the scan; the user can try again without a new doAuth.
        window.tvMessage.setText(window.context.getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // After an error no more callbacks come until doAuth runs again.
        window.tvMessage.setText(errString);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        window.tvMessage.setText(helpString);
    }
}
