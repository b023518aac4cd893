/*
 * Turns screen-off and screen-on broadcasts into a start-service request to MainService, carrying
 * a "DO" command string and the current screen state.
 */
package com.md.block.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.md.block.app.MainService;

public class ScreenReceiver extends BroadcastReceiver
{
    /**
     * Any action other than screen on or off leaves this unchanged, so the value sent is the last
     * one set on this instance, or false if none was set.
     */
    private boolean isScreenOn;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            isScreenOn = false;

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            isScreenOn = true;
        }

        Intent i = new Intent(context, MainService.class);
        i.putExtra("DO", "md_block_action_screen_state");
        i.putExtra("isScreenOn", isScreenOn);

        context.startService(i);
    }
}
