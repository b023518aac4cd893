package com.md.block.app.window;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root view of a lock window. A view added straight to WindowManager gets the keys only through
 * itself: on Back a create-mode window just closes, a lock window sends the user home and closes.
 */
class MyLayoutLock extends FrameLayout {

    private boolean isCreateMode;
    private Runnable hideWindow;

    MyLayoutLock(Context context, boolean isCreateMode, Runnable hideWindow) {
        super(context);
        this.isCreateMode = isCreateMode;
        this.hideWindow = hideWindow;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys other than Back are handled as usual.
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }
        // Acts only on the release. The down event is consumed as well, so one press acts once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (!isCreateMode) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK is needed when the context is not an Activity, as with a window shown
                // from the service.
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(home);
            }
            hideWindow.run();
        }
        // Back is consumed on both down and up, so it never reaches the app behind.
        return true;
    }
}
