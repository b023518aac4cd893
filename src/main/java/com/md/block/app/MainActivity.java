/*
 * Main screen of an app locker. On launch it applies the saved screen mode and theme. It then
 * either opens the settings wizard, when no password or pattern is stored, or shows a PIN, pattern
 * or fingerprint window for the stored credentials. A two-page ViewPager holds a locked-apps list
 * and an installed-apps list; each is filled by its own AsyncTask, which writes a shared list
 * field in the background and sets the adapter in onPostExecute. Toggling an app saves it through
 * AppRepository, tells the service to refresh and reloads the locked page, while a local broadcast
 * receiver keeps the drawer's scan switch in step with the service.
 */
package com.md.block.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.md.block.app.adapter.MyAdapterAppsAll;
import com.md.block.app.adapter.MyAdapterAppsLocked;
import com.md.block.app.adapter.MyPagerAdapter;
import com.md.block.app.model.AppItem;
import com.md.block.app.model.AppRepository;
import com.md.block.app.model.CredentialItem;
import com.md.block.app.model.CredentialRepository;
import com.md.block.app.util.Consts;
import com.md.block.app.util.Utils;
import com.md.block.app.window.MyWindowFP;
import com.md.block.app.window.MyWindowPattern;
import com.md.block.app.window.MyWindowPin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "myLog_ActivityMain";
    private Context context;
    private ProgressBar progressBar;
    /**
     * Action for the local receiver registered in onCreate; a sender must broadcast it through
     * LocalBroadcastManager with the command in the "DO" extra.
     */
    public static final String BROADCAST_ACTION = "md.block.intent.action.main";
    /**
     * Value of the "DO" extra that carries the current scan state in the boolean extra "scanOn".
     */
    public static final String ACTION_GET_SCAN_STATUS = "md_block_get_scan_status";

    private boolean isFullscreen;
    private boolean isBlackTheme;
    private NavigationView navigationView;
    /**
     * Last scan state reported by broadcast; it decides both the drawer switch's look and whether
     * the switch sends a start or a stop command.
     */
    private boolean scanOn;

    private ViewPager viewPager;
    private ListView lvAppsAll;
    private ListView lvAppsLocked;
    private MyAdapterAppsLocked adapterAppsLocked;
    private MyAdapterAppsAll adapterAppsAll;

    private PackageManager packageManager;

    private List<AppItem> lockedAppItems;
    private List<AppItem> allAppItems;

    private CredentialItem credentials;

    /**
     * Set to the current instance in onCreate and never cleared here.
     */
    public static Activity Instance;

    /**
     * LoadAllAppTask shows the spinner only while this is true; onRemoveLockedItem clears it for
     * one quiet reload and the task's onPostExecute sets it back.
     */
    private boolean showProgressBar = true;

    private boolean isStartSettings = false;

    /**
     * Static so it survives the finish-and-start done by restartActivity; onCreate reads it once
     * and clears it.
     */
    private static boolean isRestartPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen mode and theme are applied before setContentView, because a theme set after
        // inflation does not restyle views already created.
        Utils.setScreenMode(this);
        isBlackTheme = Utils.readPreferenceBoolean(this, R.string.pref_key_black_theme, false);

        if (isBlackTheme) {
            setTheme(R.style.AppThemeBlack_NoActionBar);
        }

        setContentView(R.layout.activity_main);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        context = this;
        Instance = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Defaults to fullscreen when the preference has never been saved.
        isFullscreen = Utils.readPreferenceBoolean(context, R.string.pref_key_fullscreen, true);

        setNavUIStatusBar();
        setNavUITheme();

        Utils.sendService(context, "md_block_start_ui");

        credentials = CredentialRepository.getItem(context);

        // A restart is recognised only when both the static flag and the "DO"="theme" extra are
        // present. Example: restartActivity sets the flag and the extra, and the new onCreate sees
        // both, skips the credential window and clears the flag. A later launch that only has the
        // flag cleared still asks for credentials.
        boolean isRestart = isRestartPending && "theme".equals(getIntent().getStringExtra("DO"));
        isRestartPending = false;

        if (!isRestart) {
            // Both secrets empty means nothing has been configured yet, so the wizard is shown
            // instead of a lock window.
            if (credentials.getPassword().equals("") && credentials.getPattern().equals("")) {
                //открываем Settings
                Intent i = new Intent(context, ActivityWizard.class);
                startActivityForResult(i, Consts.RC_SETTINGS);
                isStartSettings = true;
            } else {
                // An authentication type outside these three cases shows no window.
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

        // Page order matters: the locked list is page 0 and the full list is page 1, which
        // LoadLockedAppTask relies on when it switches to page 1.
        viewPager = findViewById(R.id.viewpager);
        Vector<View> pages = new Vector<>();

        lvAppsLocked = new ListView(context);
        lvAppsAll = new ListView(context);

        pages.add(lvAppsLocked);
        pages.add(lvAppsAll);

        MyPagerAdapter pagerAdapter = new MyPagerAdapter(context, pages);
        viewPager.setAdapter(pagerAdapter);

        lvAppsAll.setOnItemClickListener(onAllItemClickListener);
        lvAppsLocked.setOnItemClickListener(onLockedItemClickListener);

        packageManager = getPackageManager();

        progressBar = findViewById(R.id.progress_bar);

        // Both lists load in the background, and each task replaces its own adapter when it
        // finishes.
        new LoadLockedAppTask().execute();
        new LoadAllAppTask().execute();


        // Registered last and removed in onDestroy with the same receiver object.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mMessageReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the activity for anything but the settings wizard finishes it, so the next
        // launch runs onCreate again and asks for credentials again. isStartSettings is set just
        // before the wizard is started to keep this activity alive while the wizard is open, and
        // cleared when the wizard returns.
        if (!isStartSettings) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the wizard (RC_SETTINGS) lets onStop finish this activity again. On a
        // successful one the screen mode is also reapplied, and the activity restarts only when
        // the black-theme preference differs from the one this instance was built with.
        if (requestCode == Consts.RC_SETTINGS) {
            isStartSettings = false;
            if (resultCode == RESULT_OK) {
                Utils.setScreenMode(context);
                if (isBlackTheme != Utils.readPreferenceBoolean(this, R.string.pref_key_black_theme, false)) {
                    restartActivity();
                }
            }
        }
    }

    /**
     * Removes the row at pos in the locked adapter and asks the service to refresh its locked
     * list. It then rebuilds the full list without the spinner, so that list's lock flags are
     * reread from the repository.
     */
    public void onRemoveLockedItem(int pos) {
        Log.d(TAG, String.format("********* del: %s", pos));
        adapterAppsLocked.remove(adapterAppsLocked.getItem(pos));
        adapterAppsLocked.notifyDataSetChanged();

        showProgressBar = false;
        Utils.sendService(context, "md_block_update_locked_list");
        new LoadAllAppTask().execute();
    }

    AdapterView.OnItemClickListener onAllItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item comes from the adapter, so the toggled object is the same one being
            // displayed and notifyDataSetChanged shows the new state at once.
            AppItem appItem = (AppItem) lvAppsAll.getAdapter().getItem(i);
            appItem.setLocked(!appItem.isLocked());

            adapterAppsAll.notifyDataSetChanged();

            // The new lock state is written to the repository before the service is told to update
            // and before the locked page is reloaded from that repository.
            AppRepository.updateInsertItem(context, appItem);
            Utils.sendService(context, "md_block_update_locked_list");

            new LoadLockedAppTask().execute();
        }
    };

    AdapterView.OnItemClickListener onLockedItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Tapping a locked row only logs its position.
            Log.d(TAG, String.format("********* pos: %s", i));
        }
    };

    // local broadcast receiver
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an intent or extras are ignored.
            if (intent != null && intent.getExtras() != null) {

                // The extra is cast to String, so a non-String "DO" value would throw
                // ClassCastException here.
                String action = (String) intent.getExtras().get("DO");
                Log.d(TAG, action);

                if (action != null) {
                    switch (action) {
                        case ACTION_GET_SCAN_STATUS:
                            scanOn = intent.getExtras().getBoolean("scanOn");
                            Log.d(TAG, scanOn + "");

                            setNavUIEnable();
                            break;
                    }
                }
            }
        }
    };

    /**
     * Loads the repository items returned for argument 1 and attaches each app's icon before the
     * list is handed to a new adapter.
     */
    class LoadLockedAppTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            lockedAppItems = AppRepository.getItems(context, 1);
            for (AppItem appItem : lockedAppItems) {
                Drawable icon;
                try {
                    // getApplicationIcon throws for a package that is no longer installed; the
                    // catch leaves that item's icon null instead of aborting the whole load.
                    icon = packageManager.getApplicationIcon(appItem.getPackageName());
                } catch (Exception ex) {
                    icon = null;
                }

                appItem.setIcon(icon);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A new adapter is built on every run and replaces the previous one on the list view.
            adapterAppsLocked = new MyAdapterAppsLocked(context, lockedAppItems);
            lvAppsLocked.setAdapter(adapterAppsLocked);

            // With no locked apps, the pager jumps to the full list so the user lands on a page
            // with content.
            if (lockedAppItems.size() == 0) {
                viewPager.setCurrentItem(1);
            }
        }
    }

    /**
     * Builds the list of installed apps the user may lock, sorted by label, with each item's lock
     * flag taken from the repository.
     */
    class LoadAllAppTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressBar)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A fresh list is created on each run rather than clearing the old one, which the
            // previous adapter may still be showing.
            allAppItems = new ArrayList<>();


            List<String> lockedApps = AppRepository.getLockedItems(context);
            List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
            // DisplayNameComparator orders apps by their loaded labels.
            Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(packageManager));

            boolean isValid = false;

            // isValid is reassigned in every branch, so no value carries over between apps.
            // Updated system apps are kept, plain system apps are kept only if their package is in
            // the list below, and non-system apps are kept. Example: com.android.dialer with
            // FLAG_SYSTEM and no update flag matches the list and is kept; an unlisted system
            // package is dropped.
            for (ApplicationInfo packageInfo : apps) {
                if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                    isValid = true;
                else if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    isValid = false;
                        if (packageInfo.packageName.equals("com.android.settings") ||
                            packageInfo.packageName.equals("com.android.vending") ||
                            packageInfo.packageName.equals("com.android.messaging") ||
                            packageInfo.packageName.equals("com.android.dialer") ||
                            packageInfo.packageName.equals("com.android.deskclock") ||
                            packageInfo.packageName.equals("com.android.email") ||
                            packageInfo.packageName.equals("com.android.calendar") ||

                            packageInfo.packageName.equals("com.android.calculator") ||
                            packageInfo.packageName.equals("com.android.calculator2") ||
                            packageInfo.packageName.equals("com.android.settings") ||

                            packageInfo.packageName.equals("com.android.gallery") ||
                            packageInfo.packageName.equals("com.android.gallery3d") ||
                            packageInfo.packageName.equals("com.android.camera") ||
                            packageInfo.packageName.equals("com.android.contacts") ||

                            packageInfo.packageName.equals("org.cyanogenmod.snap") ||
                            packageInfo.packageName.equals("com.oneplus.gallery"))
                                isValid = true;
                    } else
                        isValid = true;

                // This app's own package is always left out, whatever its flags.
                if (packageInfo.packageName.equals("com.md.block.app"))
                    isValid = false;

                if (isValid) {
                // The lock flag is true exactly when the package name appears in the repository's
                // locked list read above.
                allAppItems.add(new AppItem(
                        packageInfo.packageName,
                        String.valueOf(packageInfo.loadLabel(packageManager)),
                        packageInfo.loadIcon(packageManager),
                        lockedApps.contains(packageInfo.packageName)));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The spinner is hidden even when this run did not show it.
            progressBar.setVisibility(View.GONE);
            adapterAppsAll = new MyAdapterAppsAll(context, allAppItems);
            lvAppsAll.setAdapter(adapterAppsAll);

            // Restores the default so the next load shows the spinner again.
            showProgressBar = true;
        }
    }

    /**
     * The lock window is given an AppItem for this app's own package, with no icon and marked
     * locked, so the activity itself is what the window guards.
     */
    private void showWindowPin() {
        //показываем окно ввода пин кода
        //имитируем что открываем наше приложение
        MyWindowPin myWindowPin =
                new MyWindowPin(context,
                        new AppItem("com.md.block.app", this.getString(R.string.app_name), null, true),
                        credentials, isBlackTheme);

        myWindowPin.show();
    }
    private void showWindowPattern() {
        //показываем окно ввода графического ключа
        //имитируем что открываем наше приложение
        MyWindowPattern myWindowPattern =
                new MyWindowPattern(context,
                        new AppItem("com.md.block.app", this.getString(R.string.app_name), null, true),
                        credentials, isBlackTheme);

        myWindowPattern.show();
    }
    /**
     * Unlike the PIN and pattern windows, the fingerprint window is not given the stored
     * credentials.
     */
    private void showWindowFP() {
        //имитируем что открываем наше приложение
        MyWindowFP myWindowFP =
                new MyWindowFP(context,
                        new AppItem("com.md.block.app", this.getString(R.string.app_name), null, true),
                        isBlackTheme);

        myWindowFP.show();
    }

    private void lockToggleUI() {

    }

    /**
     * Reuses the launching intent with "DO"="theme" and sets the static flag before finishing, so
     * the new instance's onCreate skips the credential window.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        intent.putExtra("DO", "theme");
        isRestartPending = true;
        finish();
        startActivity(intent);
    }

    /**
     * Both the checked state and the title follow scanOn: on shows the "on" title, off shows the
     * "off" title.
     */
    private void setNavUIEnable() {
        navigationView.getMenu().findItem(R.id.nav_enable).setChecked(scanOn);
        if (scanOn)
            navigationView.getMenu().findItem(R.id.nav_enable).setTitle(getString(R.string.on));
        else
            navigationView.getMenu().findItem(R.id.nav_enable).setTitle(getString(R.string.off));
    }
    /**
     * The title and icon offer the opposite of the current mode: when fullscreen, the item offers
     * to show the bar.
     */
    private void setNavUIStatusBar() {
        if (isFullscreen) {
            navigationView.getMenu().findItem(R.id.nav_status_bar).setTitle(getString(R.string.show_bar));
            navigationView.getMenu().findItem(R.id.nav_status_bar).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_exit));
        } else {
            navigationView.getMenu().findItem(R.id.nav_status_bar).setTitle(getString(R.string.hide_bar));
            navigationView.getMenu().findItem(R.id.nav_status_bar).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen));
        }

    }

    /**
     * Likewise offers the theme the activity is not using.
     */
    private void setNavUITheme() {
        if (isBlackTheme)
            navigationView.getMenu().findItem(R.id.nav_theme).setTitle(getString(R.string.light_theme));
        else
            navigationView.getMenu().findItem(R.id.nav_theme).setTitle(getString(R.string.dark_theme));

    }

    /**
     * Message codes for mHandler; the drawer posts them with a 300 ms delay.
     */
    private final int HDL_COMMENT = 1;
    private final int HDL_OTHER_APPS = 2;
    private final int HDL_START_SETTINGS = 3;
    private final int HDL_RESTART = 4;

    /**
     * Created during construction on the main thread, so the no-argument Handler is bound to the
     * main looper and its messages run on the UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Opens the store app's listing and falls back to the web listing when no activity
                // handles the market URI.
                case HDL_COMMENT:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    break;
                case HDL_OTHER_APPS:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:ExamplePublisher")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/developer?id=ExamplePublisher")));
                    }
                    break;
                // Sets the same flag as the first-run wizard in onCreate, so onStop keeps this
                // activity alive while the wizard is open.
                case HDL_START_SETTINGS:
                    Intent i = new Intent(context, ActivityWizard.class);
                    startActivityForResult(i, Consts.RC_SETTINGS);
                    isStartSettings = true;
                    break;
                case HDL_RESTART:
                    restartActivity();
                    break;
            }

        }
    };

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        boolean isCloseDrawer = true;

        switch (item.getItemId()) {
            // Only a command is sent here; scanOn is unchanged, so the switch is redrawn with the
            // old state until the receiver gets the service's new status.
            case R.id.nav_enable:
                if (scanOn)
                    Utils.sendService(context, "md_block_stop_scan");
                else
                    Utils.sendService(context, "md_block_start_scan");

                setNavUIEnable();
                break;
            case R.id.nav_status_bar:
                // The new mode is saved before it is applied, so Utils.setScreenMode reads the
                // updated preference.
                isFullscreen = !isFullscreen;

                Utils.savePreferenceBoolean(context, R.string.pref_key_fullscreen, isFullscreen);

                Utils.setScreenMode(context);
                setNavUIStatusBar();
                break;
            case R.id.nav_theme:
                // Saves the inverse of the theme this instance was built with and tells the
                // service to switch. The restart is handled after this method returns, by which
                // time the drawer-close call below has already run.
                Utils.savePreferenceBoolean(context, R.string.pref_key_black_theme, !isBlackTheme);
                Utils.sendService(context, MainService.ACTION_UPDATE_THEME);

                mHandler.sendEmptyMessageDelayed(HDL_RESTART, 300);
                break;
            case R.id.nav_comment:
                mHandler.sendEmptyMessageDelayed(HDL_COMMENT, 300);
                break;
            case R.id.nav_other_apps:
                mHandler.sendEmptyMessageDelayed(HDL_OTHER_APPS, 300);
                break;
            case R.id.nav_settings:
                mHandler.sendEmptyMessageDelayed(HDL_START_SETTINGS, 300);
                break;
            // Exit leaves the drawer as it is and finishes the activity directly.
            case R.id.nav_exit:
                isCloseDrawer = false;
                finish();
                break;
        }


        if (isCloseDrawer) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }
}
