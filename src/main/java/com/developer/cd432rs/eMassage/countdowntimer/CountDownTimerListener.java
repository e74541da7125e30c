/*
 * Receives CountDownTimerService's ticks and its single call at zero.
 */
package com.developer.cd432rs.eMassage.countdowntimer;

public interface CountDownTimerListener {
    void onTick();

    void onFinish();
}
