/*
 * Hands the window's context and hide method to MyLayoutLock's Back handling.
 */
package com.md.block.app.window;

/**
 * Root view of MyWindowPin.
 */
public class MyLayoutPin extends MyLayoutLock {

    public MyLayoutPin(MyWindowPin window, boolean isCreateMode) {
        super(window.context, isCreateMode, window::hide);
    }
}
