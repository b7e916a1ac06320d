/*
 * Callback contract that reports a headset-use flag as a boolean.
 */
package com.minenor.qb;

public interface OnCallEventsController {
    void onUseHeadSet(boolean value);
}
