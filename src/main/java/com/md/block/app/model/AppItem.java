package com.md.block.app.model;

import android.graphics.drawable.Drawable;

/**
 * One app as listed and locked: package name, label, icon and the lock state. isUnLocked and
 * lastTime are MainService's relock state and live only in memory.
 */
public class AppItem {
    private String packageName;
    private String label;
    private Drawable icon;
    private boolean locked;
    private boolean unLocked = false;
    /**
     * A Long rather than a long, so that null can mean never left after an unlock.
     */
    private Long lastTime = null;

    public AppItem(String packageName, String label, Drawable icon, boolean locked) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.locked = locked;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isUnLocked() {
        return unLocked;
    }

    public void setUnLocked(boolean unLocked) {
        this.unLocked = unLocked;
    }

    /**
     * When the app was last left after a successful unlock; null until then.
     */
    public Long getLastTime() {
        return lastTime;
    }

    /**
     * Takes a primitive, so once set, lastTime never returns to null.
     */
    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
