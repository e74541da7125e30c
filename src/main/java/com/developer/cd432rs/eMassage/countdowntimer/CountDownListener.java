/*
 * Callbacks a countdown owner receives: ticks, new states, interruptions, task removal.
 */
package com.developer.cd432rs.eMassage.countdowntimer;

public interface CountDownListener {
    void onTick();

    void onStateChanged(int state);

    void onInterrupted();

    void onTaskRemoved();
}
