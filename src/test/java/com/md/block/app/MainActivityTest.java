/*
 * Robolectric tests of the main screen, each starting from a stored PIN 1234 and two installed
 * packages, one a system app. Host launches the app and hands on started services and activities,
 * so assertions can check the lock window, the two app lists, the repository, preferences, drawer
 * titles and the service actions sent. Drawer items are driven by calling onNavigationItemSelected
 * directly and letting the looper run.
 */
package com.md.block.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.md.block.app.adapter.MyAdapterAppsAll;
import com.md.block.app.adapter.MyAdapterAppsLocked;
import com.md.block.app.model.AppItem;
import com.md.block.app.model.AppRepository;
import com.md.block.app.model.CredentialItem;
import com.md.block.app.model.CredentialRepository;
import com.md.block.app.util.Consts;
import com.md.block.app.util.Utils;
import com.md.block.app.window.MyLayoutPin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context ctx = Host.app();
    private final Host host = new Host();

    @Before
    public void setUp() {
        // A stored PIN makes MainActivity show the lock window; empty credentials would open the
        // wizard instead.
        CredentialRepository.updateItem(ctx, new CredentialItem(Consts.AUTH_PIN, "1234", "", 555));
        install("com.example.notes", 0);
        // System-flagged, so the all-apps page leaves it out and shows only the notes app.
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
    }

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    private MainActivity start() {
        return (MainActivity) host.launch();
    }

    /**
     * Matches the exact adapter class, since MyAdapterAppsAll extends MyAdapterAppsLocked and
     * instanceof would find both pages.
     */
    private static ListView list(ViewPager pager, Class<?> adapterClass) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i);
            if (list.getAdapter() != null && list.getAdapter().getClass() == adapterClass) {
                return list;
            }
        }
        throw new AssertionError("no page with " + adapterClass.getSimpleName());
    }

    private void selectAndWait(MainActivity activity, int itemId) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(itemId));
        // Advances the main looper by 300 ms so delayed posts run, then Host hands on what they
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        host.run();
    }

    private static String title(MainActivity activity, int itemId) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        return menu.findItem(itemId).getTitle().toString();
    }

    @Test
    public void lockWindowGuardsTheMainScreen() {
        start();
        assertEquals(1, Host.overlays().size());
        View window = Host.overlays().get(0);
        assertTrue(window instanceof MyLayoutPin);

        // A wrong PIN of the same length shows wrong_pin and clears the digits typed so far.
        Host.type(window, "1235");
        assertEquals(ctx.getString(R.string.wrong_pin), Host.message(window));
        assertEquals("", ((TextView) window.findViewById(R.id.tv_pass)).getText().toString());

        Host.type(window, "1234");
        // The right PIN removes the only lock window.
        assertTrue(Host.overlays().isEmpty());
    }

    @Test
    public void tapLocksAnAppAndUncheckingUnlocksIt() {
        ViewPager pager = start().findViewById(R.id.viewpager);
        // The pager opens on page 1; pages are found by adapter, not by index.
        assertEquals(1, pager.getCurrentItem());
        ListView all = list(pager, MyAdapterAppsAll.class);
        assertEquals(1, all.getAdapter().getCount());
        assertEquals("com.example.notes", ((AppItem) all.getAdapter().getItem(0)).getPackageName());

        // The row on screen; its checkbox leaves the tap to the row.
        View row = all.getChildAt(0);
        assertFalse(row.findViewById(R.id.cb_checked).isClickable());
        // The item click listener toggles the lock, saves it and starts the service with
        // ACTION_UPDATE_LOCKED_LIST, which host.run delivers.
        all.performItemClick(row, 0, 0);
        host.run();
        assertTrue(host.sent.contains(MainService.ACTION_UPDATE_LOCKED_LIST));
        assertEquals(Collections.singletonList("com.example.notes"), AppRepository.getLockedItems(ctx));
        ListView locked = list(pager, MyAdapterAppsLocked.class);
        assertEquals(1, locked.getAdapter().getCount());

        // Unchecking on the locked page drops the row there and in the repository, and clears the
        // all-apps item's lock.
        locked.getChildAt(0).findViewById(R.id.cb_checked).performClick();
        host.run();
        assertEquals(0, locked.getAdapter().getCount());
        assertTrue(AppRepository.getLockedItems(ctx).isEmpty());
        assertFalse(((AppItem) list(pager, MyAdapterAppsAll.class).getAdapter().getItem(0)).isLocked());
    }

    @Test
    public void drawerItemsDoTheirJobs() {
        MainActivity activity = start();
        Host.type(Host.overlays().get(0), "1234");

        // A toggle: the first press starts the scan, stores pref_key_lock and retitles the item
        // on; the second retitles it off.
        selectAndWait(activity, R.id.nav_enable);
        assertTrue(host.sent.contains(MainService.ACTION_START_SCAN));
        assertEquals(ctx.getString(R.string.on), title(activity, R.id.nav_enable));
        assertTrue(Utils.readPreferenceBoolean(ctx, R.string.pref_key_lock, false));
        selectAndWait(activity, R.id.nav_enable);
        assertEquals(ctx.getString(R.string.off), title(activity, R.id.nav_enable));

        // Fullscreen defaults to true, so one press turns it off, retitles the item hide_bar and
        // clears FLAG_FULLSCREEN.
        selectAndWait(activity, R.id.nav_status_bar);
        assertFalse(Utils.readPreferenceBoolean(ctx, R.string.pref_key_fullscreen, true));
        assertEquals(ctx.getString(R.string.hide_bar), title(activity, R.id.nav_status_bar));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Nothing handles market://, so the web page opens.
        shadowOf(Host.app()).checkActivities(true);
        // With checkActivities on, an intent that resolves nowhere throws, so only this registered
        // web URL can open.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.md.block.app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(web, browser);
        selectAndWait(activity, R.id.nav_comment);
        // Intents without a component land in outside; the last one holds the web page.
        assertEquals(web.getData(), host.outside.get(host.outside.size() - 1).getData());

        selectAndWait(activity, R.id.nav_settings);
        // Host follows the started wizard, which is now in front while the main activity waits for
        // its result.
        assertTrue(host.front instanceof ActivityWizard);

        // The theme switch finishes and restarts MainActivity in the black theme, and the
        // restarted one shows no lock window.
        selectAndWait(activity, R.id.nav_theme);
        assertTrue(host.sent.contains(MainService.ACTION_UPDATE_THEME));
        assertTrue(activity.isFinishing());
        MainActivity restarted = (MainActivity) host.front;
        assertEquals(R.style.AppThemeBlack_NoActionBar, restarted.getThemeResId());
        assertTrue(Host.overlays().isEmpty());

        selectAndWait(restarted, R.id.nav_exit);
        assertTrue(restarted.isFinishing());
    }
}
