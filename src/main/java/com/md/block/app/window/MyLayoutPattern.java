/*
 * Passes the window's context and its hide method to MyLayoutLock, which handles Back.
 */
package com.md.block.app.window;

/**
 * Root view of MyWindowPattern.
 */
public class MyLayoutPattern extends MyLayoutLock {

    public MyLayoutPattern(MyWindowPattern window, boolean isCreateMode) {
        super(window.context, isCreateMode, window::hide);
    }
}
