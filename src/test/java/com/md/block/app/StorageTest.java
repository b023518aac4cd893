/*
 * Checks the storage helpers on their own: credential defaults and a save-and-read round trip,
 * insert-or-update of per-app lock rows with the locked-only queries, and reading the top app from
 * usage events.
 */
package com.md.block.app;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.md.block.app.model.AppItem;
import com.md.block.app.model.AppRepository;
import com.md.block.app.model.CredentialItem;
import com.md.block.app.model.CredentialRepository;
import com.md.block.app.util.Consts;
import com.md.block.app.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context ctx = Host.app();

    @Test
    public void credentialsStartEmptyAndKeepWhatIsSaved() {
        // A fresh store returns empty strings for the password and pattern, not null, along with a
        // relock value of 555.
        CredentialItem item = CredentialRepository.getItem(ctx);
        assertEquals("", item.getPassword());
        assertEquals("", item.getPattern());
        assertEquals(555, item.getTypeRelock());

        // A save replaces all four fields, and reading back returns them unchanged.
        CredentialRepository.updateItem(ctx, new CredentialItem(Consts.AUTH_PATTERN, "1234", "111222", 60000));
        item = CredentialRepository.getItem(ctx);
        assertEquals(Consts.AUTH_PATTERN, item.getTypeAuthentication());
        assertEquals("1234", item.getPassword());
        assertEquals("111222", item.getPattern());
        assertEquals(60000, item.getTypeRelock());
    }

    @Test
    public void appLockIsInsertedOnceThenUpdated() {
        AppRepository.updateInsertItem(ctx, new AppItem("a.one", "One", null, true));
        AppRepository.updateInsertItem(ctx, new AppItem("a.two", "Two", null, true));
        // Saving a.two a second time updates its row instead of adding one, so the count is 2, not
        // 3, and a.two ends up unlocked.
        AppRepository.updateInsertItem(ctx, new AppItem("a.two", "Two", null, false));

        // Passing -1 returns both rows, including the unlocked one. Passing 1 returns only the
        // locked row, and getLockedItems returns just the package names.
        assertEquals(2, AppRepository.getItems(ctx, -1).size());
        assertFalse(AppRepository.getItem(ctx, "a.two").isLocked());
        assertEquals(Collections.singletonList("a.one"), AppRepository.getLockedItems(ctx));
        List<AppItem> locked = AppRepository.getItems(ctx, 1);
        assertEquals(1, locked.size());
        assertEquals("a.one", locked.get(0).getPackageName());
        assertEquals("One", locked.get(0).getLabel());
    }

    @Test
    public void topAppIsTheLatestForegroundEvent() {
        // With no usage events recorded, the top app name is the empty string.
        assertEquals("", Utils.getTopAppName(ctx));

        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        // Events are 1 s apart, and the last one was 1 s ago. a.one moving to the background last
        // does not make it the top app, so the latest MOVE_TO_FOREGROUND event, a.two, wins.
        usm.addEvent("a.one", now - 3000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usm.addEvent("a.two", now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usm.addEvent("a.one", now - 1000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        assertEquals("a.two", Utils.getTopAppName(ctx));
    }
}
