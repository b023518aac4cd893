/*
 * Watches which app is in the foreground and covers locked apps with a PIN or pattern window, or
 * with a fingerprint activity. A handler loop calls scan about once a second while scanning is on.
 * onStartCommand takes commands through a "DO" extra: it starts or stops the loop, reloads the
 * locked list, credentials or theme, and records a successful authentication. Scan status goes
 * back to the UI by local broadcast. currAppPackageName, currAuthAppPackageName and
 * needCheckUnlock carry state between scans and auth reports, while the unlocked flags and
 * last-use times live on the shared AppItem objects.
 */
package com.md.block.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.md.block.app.model.AppItem;
import com.md.block.app.model.AppRepository;
import com.md.block.app.model.CredentialItem;
import com.md.block.app.model.CredentialRepository;
import com.md.block.app.receiver.ScreenReceiver;
import com.md.block.app.util.Consts;
import com.md.block.app.util.Utils;
import com.md.block.app.window.MyWindowFP;
import com.md.block.app.window.MyWindowPattern;
import com.md.block.app.window.MyWindowPin;

import java.util.List;

public class MainService extends Service {

  /**
   * Values matched against the "DO" extra in onStartCommand.
   */
  public static final String ACTION_START_SCAN = "md_block_start_scan";
  public static final String ACTION_STOP_SCAN = "md_block_stop_scan";
  public static final String ACTION_UPDATE_LOCKED_LIST = "md_block_update_locked_list";
  public static final String ACTION_UPDATE_CREDENTIALS = "md_block_update_credentials";
  public static final String ACTION_UPDATE_THEME = "md_block_update_theme";
  public static final String ACTION_ALERT_WINDOW_HIDE = "md_block_alert_window_hide";
  public static final String ACTION_QUERY_SCAN_STATUS = "md_block_query_scan_status";
  public static final String ACTION_START_UI = "md_block_start_ui";
  public static final String ACTION_SCREEN_STATE = "md_block_action_screen_state";
  public static final String ACTION_SUCCESSFULLY_AUTH = "md_block_successfully_auth";
  /**
   * Message code for the self-rescheduling scan loop; each scan posts the next one.
   */
  static final int HDL_SCAN = 1;
  private static final String TAG = "myLog_Service";
  private Context context;
  private BroadcastReceiver screenReceiver;
  private boolean scanOn;
  /**
   * Parallel to lockedApps: an index found with lockedApps.indexOf is used to read this list, so
   * both must have the same order and length.
   */
  private List<AppItem> lockedAppItems;
  private List<String> lockedApps;
  private CredentialItem credentials;
  private boolean isBlackTheme;
  /**
   * Last foreground package seen; scan acts only when the top app differs from this.
   */
  private String currAppPackageName = "";
  /**
   * App that passed authentication or is still inside its re-lock time; when the next app comes to
   * the top, its last-use time is stamped and this is cleared.
   */
  private String currAuthAppPackageName = "";
  /**
   * Set only in re-lock-until-screen-off mode when a lock screen is needed, so that the next
   * successful auth marks that app unlocked.
   */
  private boolean needCheckUnlock;
  MyWindowPin myWindowPin = null;
  MyWindowPattern myWindowPattern = null;
  MyWindowFP myWindowFP = null;

  /**
   * Created without a Looper, so it binds to the thread that creates the service, and scan runs
   * there.
   */
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case HDL_SCAN:
          scan();
          break;
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }

  @Override
  public void onCreate() {
    Log.d(TAG, "onCreate");

    context = getApplicationContext();
    // Restores the scanning switch from preferences, so a sticky restart resumes scanning.
    scanOn = Utils.readPreferenceBoolean(context, R.string.pref_key_lock, false);
    // Lists, credentials and theme must be loaded before the first scan, which reads all three.
    updateLockedList();
    updateCredentials();
    updateTheme();

    final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

    screenReceiver = new ScreenReceiver();
    registerReceiver(screenReceiver, screenFilter);

    HomeWatcher mHomeWatcher = new HomeWatcher(this);
    // A home press closes the lock window of the current auth type and drops its reference.
    mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
      @Override
      public void onHomePressed() {
        switch (credentials.getTypeAuthentication()) {
          case Consts.AUTH_PIN:
            if (myWindowPin != null) {
              myWindowPin.hide();
              myWindowPin = null;
            }
            break;
          case Consts.AUTH_PATTERN:
            if (myWindowPattern != null) {
              myWindowPattern.hide();
              myWindowPattern = null;
            }
            break;
          case Consts.AUTH_FINGERPRINT:
            if (myWindowFP != null) {
              myWindowFP.hide();
              myWindowFP = null;
            }
            break;
        }
      }

      @Override
      public void onHomeLongPressed() {
      }
    });
    mHomeWatcher.startWatch();

    if (scanOn) {
      // The first scan comes sooner (100 ms) than the later 1000 ms ticks.
      mHandler.sendEmptyMessageDelayed(HDL_SCAN, 100);
    }
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    unregisterReceiver(screenReceiver);
    // Removes a pending scan, because each scan would otherwise schedule the next one.
    mHandler.removeMessages(HDL_SCAN);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // A sticky restart can deliver a null intent; there is nothing to do then.
    if (intent == null || intent.getExtras() == null) {
      return START_STICKY;
    }

    String action = (String) intent.getExtras().get("DO");

    if (action == null) {
      return START_STICKY;
    }

    Log.d(TAG, "onStartCommand - action:" + action);

    switch (action) {
      case ACTION_START_UI: {
        sendBroadcast_scanStatus();
        break;
      }
      case ACTION_SCREEN_STATE: {
        boolean isScreenOn = intent.getExtras().getBoolean("isScreenOn");

        if (isScreenOn) {
          Log.d(TAG, "screen on");
          if (scanOn) {
            // 555: re-lock until screen off
            if (credentials.getTypeRelock() == 555) {
              // Clears every unlocked flag on screen on, so each locked app asks again after the
              // screen has been off.
              for (AppItem appItem : lockedAppItems) {
                appItem.setUnLocked(false);
              }
            }

            mHandler.sendEmptyMessageDelayed(HDL_SCAN, 1000);
          }
        } else {
          Log.d(TAG, "screen off");
          // Scanning pauses while the screen is off; screen on schedules it again.
          mHandler.removeMessages(HDL_SCAN);
        }

        break;
      }
      case ACTION_START_SCAN: {
        scanOn = true;
        Utils.savePreferenceBoolean(context, R.string.pref_key_lock, scanOn);
        mHandler.sendEmptyMessageDelayed(HDL_SCAN, 1000);
        sendBroadcast_scanStatus();
        break;
      }
      case ACTION_STOP_SCAN: {
        scanOn = false;
        Utils.savePreferenceBoolean(context, R.string.pref_key_lock, scanOn);
        mHandler.removeMessages(HDL_SCAN);
        sendBroadcast_scanStatus();
        break;
      }
      case ACTION_UPDATE_LOCKED_LIST: {
        updateLockedList();
        break;
      }
      case ACTION_UPDATE_CREDENTIALS: {
        updateCredentials();
        break;
      }
      case ACTION_UPDATE_THEME: {
        updateTheme();
        break;
      }
      case ACTION_ALERT_WINDOW_HIDE: {
        // Only drops the references; no hide call is made here.
        myWindowPin = null;
        myWindowPattern = null;
        myWindowFP = null;
        break;
      }
      case ACTION_QUERY_SCAN_STATUS: {
        sendBroadcast_scanStatus();
        break;
      }
      case ACTION_SUCCESSFULLY_AUTH: {
        Log.d(TAG, "current SUCCESSFULLY_AUTH: " + currAppPackageName);
        // The authenticated app gets its last-use time stamped by the next scan that sees a
        // different top app.
        currAuthAppPackageName = currAppPackageName;

        if (needCheckUnlock) {
          // Marks the item unlocked so later visits skip auth until the flags are reset at screen
          // on.
          AppItem appItem = lockedAppItems.get(lockedApps.indexOf(currAuthAppPackageName));
          appItem.setUnLocked(true);
          needCheckUnlock = false;
        }

        break;
      }
    }
    return START_STICKY;
  }

  /**
   * Tells the UI, through a local broadcast, whether scanning is on.
   */
  void sendBroadcast_scanStatus() {
    Intent i = new Intent("md.block.intent.action.main");
    i.putExtra("DO", "md_block_get_scan_status");
    i.putExtra("scanOn", scanOn);
    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
  }

  private void scan() {
    String tmpAppPackageName = Utils.getTopAppName(context);

    // ignore this app itself, empty results and an unchanged top app
    if (!tmpAppPackageName.equals("com.md.block.app") &&
            !tmpAppPackageName.equals("") &&
            !tmpAppPackageName.equals(currAppPackageName)
            ) {
      currAppPackageName = tmpAppPackageName;

      Log.d(TAG, "current TOP APP: '" + currAppPackageName + "'");

      // check for last unlocked locked APP
      if (!currAuthAppPackageName.equals("")) {
        Log.d(TAG, "setLastTime for AUTH APP: " + currAuthAppPackageName);
        // The app may have been taken off the locked list since it was unlocked.
        if (lockedApps.contains(currAuthAppPackageName)) {
          AppItem appItem = lockedAppItems.get(lockedApps.indexOf(currAuthAppPackageName));
          // Stamping the time when the user leaves the app makes the re-lock timer count from
          // leaving, not from unlocking.
          appItem.setLastTime(System.currentTimeMillis());
        }
        currAuthAppPackageName = "";
      }

      // check for new TOP APP
      if (lockedApps.contains(currAppPackageName)) {
        boolean needAuth = true;
        AppItem appItem = lockedAppItems.get(lockedApps.indexOf(currAppPackageName));

        if (credentials.getTypeRelock() == 555) {
          // Re-lock until screen off
          if (appItem.isUnLocked()) {
            needAuth = false;
          } else {
            needCheckUnlock = true;
          }
        } else {
          // Re-lock after TIME DIFFERENCE
          Long lastTime = appItem.getLastTime() == null ? 0L : appItem.getLastTime();
          Long currTime = System.currentTimeMillis();

          // if time is not over, no need authentication
          if (currTime - lastTime < credentials.getTypeRelock()){
            needAuth = false;
            // Marks the app again so that leaving it refreshes lastTime and restarts the timer.
            currAuthAppPackageName = currAppPackageName;
          }
        }

        if (needAuth) {
          switch (credentials.getTypeAuthentication()) {
            case Consts.AUTH_PIN:
              showWindowPin();
              break;
            case Consts.AUTH_PATTERN:
              showWindowPattern();
              break;
            case Consts.AUTH_FINGERPRINT:
              showWindowFP();
              break;
          }
        }
      }
    }

    // Reschedules on every tick, whether or not the top app changed.
    mHandler.sendEmptyMessageDelayed(HDL_SCAN, 1000);
  }

  private void showWindowPin() {
    // The window gets the locked item, the credentials and the theme for the app now on top.
    myWindowPin = new MyWindowPin(
            context,
            lockedAppItems.get(lockedApps.indexOf(currAppPackageName)),
            credentials,
            isBlackTheme
    );
    myWindowPin.show();
  }

  private void showWindowPattern() {
    myWindowPattern = new MyWindowPattern(
            context,
            lockedAppItems.get(lockedApps.indexOf(currAppPackageName)),
            credentials,
            isBlackTheme
    );
    myWindowPattern.show();
  }

  private void showWindowFP() {
    // Fingerprint uses an activity; NEW_TASK is needed to start one from a service context.
    Intent intentFP = new Intent(context, ActivityFP.class);
    intentFP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intentFP.putExtra("appPackageName", currAppPackageName);
    startActivity(intentFP);
  }

  private void updateLockedList() {
    lockedApps = AppRepository.getLockedItems(context);
    // Must stay in the same order as lockedApps, because lookups cross between the two lists by
    // index.
    lockedAppItems = AppRepository.getItems(context, 1);
  }

  private void updateCredentials() {
    credentials = CredentialRepository.getItem(context);
  }

  private void updateTheme() {
    isBlackTheme = Utils.readPreferenceBoolean(this, R.string.pref_key_black_theme, false);
  }

}
