/*
 * Reports a thread's start and end, given its id and name.
 */
package com.sydanor.net.lan.ble.ota.jieli.interfaces;

public interface OnThreadStateListener {
    void onStart(long threadId, String name);

    void onEnd(long threadId, String name);
}
