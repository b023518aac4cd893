package com.md.block.app.window;

/**
 * Root view of MyWindowFP, which is always a lock window.
 */
public class MyLayoutFP extends MyLayoutLock {

    public MyLayoutFP(MyWindowFP window) {
        // Never create mode, so Back on a fingerprint window always sends the user home.
        super(window.context, false, window::hide);
    }
}
