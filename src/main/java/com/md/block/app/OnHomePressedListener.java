/*
 * Callbacks for home-button presses; MainService closes lock windows on short presses.
 */
package com.md.block.app;

public interface OnHomePressedListener {
    void onHomePressed();
    void onHomeLongPressed();
}
