/*
 * Shows a PIN keypad as a system-alert overlay. It is used to unlock a given app, or, when no app
 * is given, to create a new four-digit PIN. The constructor builds the window parameters, inflates
 * the keypad into a MyLayoutPin, themes it and points every digit button at one shared listener.
 * Each tap adds a digit to password; unlock mode checks it in checkPass, and create mode runs the
 * two-entry flow in newPass. show must run before hide, since hide removes the same view from the
 * WindowManager.
 */
package com.md.block.app.window;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.md.block.app.R;
import com.md.block.app.model.AppItem;
import com.md.block.app.model.CredentialItem;
import com.md.block.app.util.Utils;

public class MyWindowPin {
	public Context context;
	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private View view;
	private MyLayoutPin myLayoutPin;

	/**
	 * Digits typed so far; cleared after each four-digit attempt.
	 */
	private String password = "";
	/**
	 * True only when no app was passed; it switches the window to PIN creation.
	 */
	private boolean isCreateMode = false;
	private CredentialItem credentials;
	/**
	 * Captured message colour, restored when the second create prompt replaces a red error.
	 */
	private ColorStateList oldColors;

	private TextView tvPass, tvMessage;
	/**
	 * Set when the locked app is this app itself, so a correct PIN skips the auth message to the
	 * service.
	 */
	private boolean isSelfMode = false;

	public MyWindowPin(Context context, AppItem appItem, CredentialItem cred, boolean isBlackTheme) {
		this.context = context;
		this.credentials = cred;

		if (appItem == null)
			isCreateMode = true;

		if (appItem != null
				&& appItem.getPackageName().equals("com.md.block.app"))
			isSelfMode = true;

		// initialize window
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// TYPE_SYSTEM_ALERT places the keypad above other apps' windows, and TRANSLUCENT lets the
		// layout use transparency.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		// The fullscreen preference defaults to true when unset. FLAG_LAYOUT_IN_SCREEN lets the
		// overlay be laid out over the whole screen.
		if (Utils.readPreferenceBoolean(context, R.string.pref_key_fullscreen, true))
			params.flags = params.flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		// get view layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_pin, null);
		// The inflated layout is wrapped in MyLayoutPin, which gets this window and the mode. That
		// wrapper, not the inflated view, is what show adds.
		myLayoutPin = new MyLayoutPin(this, isCreateMode);
		myLayoutPin.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT)
		);

		// get layout widget
		tvPass = myLayoutPin.findViewById(R.id.tv_pass);
		tvMessage = myLayoutPin.findViewById(R.id.tv_message);

		ImageView ivIcon = myLayoutPin.findViewById(R.id.iv_icon);
		TextView tvLabel = myLayoutPin.findViewById(R.id.tv_label);

		if (isBlackTheme) {
			myLayoutPin.setBackgroundColor(Color.BLACK);
			tvLabel.setTextColor(ContextCompat.getColor(context, R.color.textPrimaryDark));
			tvPass.setTextColor(ContextCompat.getColor(context, R.color.textSecondaryDark));
			tvMessage.setTextColor(ContextCompat.getColor(context, R.color.textSecondaryDark));
		}
		else {
			myLayoutPin.setBackgroundColor(Color.WHITE);
			tvLabel.setTextColor(ContextCompat.getColor(context, R.color.textPrimaryLight));
			tvPass.setTextColor(ContextCompat.getColor(context, R.color.textSecondaryLight));
			tvMessage.setTextColor(ContextCompat.getColor(context, R.color.textSecondaryLight));
		}

		// Read after theming, so restoring it brings back the theme colour rather than red.
		oldColors = tvMessage.getTextColors();

		if (!isCreateMode) {
			Drawable icon = null;
			// A failed icon lookup, such as for an uninstalled package, leaves the icon view as
			// the layout defines it.
			try {
				icon = context.getPackageManager().getApplicationIcon(appItem.getPackageName());
			} catch (Exception e) {
			}

			if (icon != null)
				ivIcon.setImageDrawable(icon);

			tvLabel.setVisibility(View.GONE);
		}

		else {
			ivIcon.setVisibility(View.GONE);

			tvLabel.setText(context.getString(R.string.create_new_pin));
			tvMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(context.getString(R.string.enter_new_pin));
		}

		// init button num listener
		Button btnNum0 = myLayoutPin.findViewById(R.id.btn_num_0);
		Button btnNum1 = myLayoutPin.findViewById(R.id.btn_num_1);
		Button btnNum2 = myLayoutPin.findViewById(R.id.btn_num_2);
		Button btnNum3 = myLayoutPin.findViewById(R.id.btn_num_3);
		Button btnNum4 = myLayoutPin.findViewById(R.id.btn_num_4);
		Button btnNum5 = myLayoutPin.findViewById(R.id.btn_num_5);
		Button btnNum6 = myLayoutPin.findViewById(R.id.btn_num_6);
		Button btnNum7 = myLayoutPin.findViewById(R.id.btn_num_7);
		Button btnNum8 = myLayoutPin.findViewById(R.id.btn_num_8);
		Button btnNum9 = myLayoutPin.findViewById(R.id.btn_num_9);

		btnNum0.setOnClickListener(onNumClickListener);
		btnNum1.setOnClickListener(onNumClickListener);
		btnNum2.setOnClickListener(onNumClickListener);
		btnNum3.setOnClickListener(onNumClickListener);
		btnNum4.setOnClickListener(onNumClickListener);
		btnNum5.setOnClickListener(onNumClickListener);
		btnNum6.setOnClickListener(onNumClickListener);
		btnNum7.setOnClickListener(onNumClickListener);
		btnNum8.setOnClickListener(onNumClickListener);
		btnNum9.setOnClickListener(onNumClickListener);
	}

	private View.OnClickListener onNumClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The digit is taken from the button's label, so each label must be just its digit.
			String num = ((Button) v).getText().toString();
			password += num;

			if (!isCreateMode) {
				// (?s) lets . match any character, so every typed digit shows as one #.
				tvPass.setText(password.replaceAll("(?s).", "#"));
				checkPass();
			}

			else {
				tvPass.setText(password);
				newPass();
			}
		}
	};

	/**
	 * Holds the first create-mode entry; empty means the first entry is still being typed.
	 */
	private String newPass = "";

	/**
	 * Example: typing 1234 stores it here and clears the field. Typing 1234 again broadcasts it
	 * and hides the window. Typing 1235 instead clears both entries and shows the mismatch message
	 * in red.
	 */
	private void newPass() {
		if (newPass.equals("")) {
			if (password.length() == 4) {
				newPass = password;
				tvPass.setText("");
				password = "";

				tvMessage.setText(context.getString(R.string.enter_new_pin_again));
				tvMessage.setTextColor(oldColors);
			}

		}

		else {
			if (password.length() == 4) {
				if (newPass.equals(password)) {
					// The new PIN goes out as a local broadcast: DO names the action and str_param
					// carries the digits.
					Intent intent = new Intent("md.block.intent.action.wizard");
					intent.putExtra("DO",
							"md_block_password");
					intent.putExtra("str_param",
							newPass);

					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					hide();
				}

				else {
					newPass = "";
					tvPass.setText("");
					password = "";

					tvMessage.setText(context.getString(R.string.not_match_pin));
					tvMessage.setTextColor(Color.RED);
				}

			}
		}
	}

	/**
	 * Nothing happens until four digits are typed. A wrong PIN clears the entry and shows a red
	 * message so the user can start again.
	 */
	private void checkPass() {
		if (password.length() == 4) {
			if (password.equals(credentials.getPassword())) {
				hide();

				if (!isCreateMode && !isSelfMode)
					Utils.sendService(context, "md_block_successfully_auth");
			}

			else {
				tvMessage.setVisibility(View.VISIBLE);
				tvMessage.setText(context.getString(R.string.wrong_pin));
				tvMessage.setTextColor(Color.RED);

				tvPass.setText("");
				password = "";
			}
		}
	}

	public void show() {
		windowManager.addView(myLayoutPin, params);
	}

	public void hide() {
		windowManager.removeView(myLayoutPin);

		// Only unlock windows send the hide message. After a correct PIN it goes out before
		// checkPass sends the auth message.
		if (!isCreateMode)
			Utils.sendService(context, "md_block_alert_window_hide");
	}
}
