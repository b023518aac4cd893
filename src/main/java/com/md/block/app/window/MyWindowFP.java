/*
 * Builds a system overlay window that covers the screen while a fingerprint unlock runs. The
 * constructor inflates the fingerprint layout into MyLayoutFP, applies the black or white theme,
 * and sets the locked app's icon. It then creates an AndroidKeyStore AES key and a cipher wrapped
 * in a CryptoObject, which it passes to FingerprintHandler to start authentication. show attaches
 * the overlay to the WindowManager. hide detaches it, asks the main screen to finish through a
 * local broadcast unless the locked app is this app itself, and notifies the service. show must
 * come before hide, because removeView on a view that is not attached throws.
 */
package com.md.block.app.window;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.md.block.app.FingerprintHandler;
import com.md.block.app.R;
import com.md.block.app.model.AppItem;
import com.md.block.app.util.Utils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class MyWindowFP
{
    /**
     * Alias of the keystore entry; each new window generates a key under it again, replacing the
     * previous one.
     */
    private static final String KEY_NAME = "SwA";
    /**
     * True when the item being unlocked is this app, in which case hide sends no finish broadcast.
     */
    public boolean isSelfMode = false;

    public Context context;
    public TextView tvMessage;

    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private MyLayoutFP myLayoutFP;
    private KeyStore keyStore;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private KeyGenerator keyGenerator;


    public MyWindowFP(Context c, AppItem item, boolean isBlackTheme)
    {
        context = c;
        // A null item is tolerated here; the icon lookup below then throws inside its try block
        // and the icon is simply left unset.
        if (item != null && item.getPackageName().equals("com.md.block.app")) {
            isSelfMode = true;
        }

        windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

        // TYPE_SYSTEM_ALERT draws above other apps, which requires the draw-over-other-apps
        // permission to be granted before show is called.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // The fullscreen preference defaults to true, and FLAG_LAYOUT_IN_SCREEN lets the window
        // extend over the status bar area.
        boolean fullscreen = Utils.readPreferenceBoolean(c, R.string.pref_key_fullscreen, true);
        if (fullscreen) {
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_fingerprint, null);

        myLayoutFP = new MyLayoutFP(this);
        myLayoutFP.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView ivIcon = myLayoutFP.findViewById(R.id.iv_icon);
        TextView tvLabel = myLayoutFP.findViewById(R.id.tv_label);
        tvMessage = myLayoutFP.findViewById(R.id.tv_message);
        if (isBlackTheme) {
            myLayoutFP.setBackgroundColor(Color.BLACK);
            tvLabel.setTextColor(ContextCompat.getColor(c, R.color.textPrimaryDark));
            tvMessage.setTextColor(ContextCompat.getColor(c, R.color.textSecondaryDark));

        } else {
            myLayoutFP.setBackgroundColor(Color.WHITE);
            tvLabel.setTextColor(ContextCompat.getColor(c, R.color.textPrimaryLight));
            tvMessage.setTextColor(ContextCompat.getColor(c, R.color.textSecondaryLight));
        }

        Drawable icon = null;
        try {
            icon = c.getPackageManager().getApplicationIcon(item.getPackageName());
        } catch (Exception e) {
        }
        if (icon != null) {
            ivIcon.setImageDrawable(icon);
        }
        // The label stays hidden on the fingerprint screen, so only the icon identifies the app.
        tvLabel.setVisibility(View.GONE);


        // ------------------------------------------------------------
        // Get Fingerprint authentication

        FingerprintHandler fph = new FingerprintHandler(this);
        fingerprintManager = (FingerprintManager) c.getSystemService(Context.FINGERPRINT_SERVICE);
        // If key or cipher setup fails, the exception is swallowed and cryptoObject stays null;
        // doAuth is then called with that null value.
        try {
            generateKey();
            Cipher cipher = generateCipher();
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
        } catch (FingerprintException e) {

        }
        fph.doAuth(fingerprintManager, cryptoObject);
    }


    public void show()
    {
        windowManager.addView(myLayoutFP, params);
    }

    public void hide()
    {
        windowManager.removeView(myLayoutFP);
        if (!isSelfMode) {
            Intent intent = new Intent("md.block.intent.action.main");
            intent.putExtra("DO", "md_block_activityfp_finish");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // notify service
        Utils.sendService(context, "md_block_alert_window_hide");
    }


    private void generateKey() throws FingerprintException
    {
        try {
            // load(null) initialises the AndroidKeyStore provider, which keeps keys in the system
            // rather than in a file.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            // setUserAuthenticationRequired makes the key usable only after the user
            // authenticates, which ties the cipher to a successful fingerprint match.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            exc.printStackTrace();
            throw new FingerprintException(exc);
        }
    }

    private Cipher generateCipher() throws FingerprintException
    {
        try {
            // Builds "AES/CBC/PKCS7Padding", matching the block mode and padding the key was
            // restricted to; any other combination would be rejected at init.
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // AndroidKeyStore keys have no password, hence null.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            // The cipher is initialised for encryption with the freshly generated key, which is
            // what the CryptoObject carries into authentication.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | UnrecoverableKeyException
                | KeyStoreException exc) {
            exc.printStackTrace();
            throw new FingerprintException(exc);
        }
    }

    /**
     * Wraps the various checked keystore and cipher exceptions so the constructor can catch a
     * single type.
     */
    private class FingerprintException extends Exception
    {
        public FingerprintException(Exception e)
        {
            super(e);
        }
    }
}
