package com.developer.cd432rs.eMassage.countdowntimer;

import android.os.Handler;
import android.os.Looper;

/**
 * A countdown in one-second steps on the main thread. States: 0 idle, 1 running, 2 paused,
 * 3 stopped. While running the listener hears onTick every second. pauseTimer, stop and release
 * each report their new state with one onTick; at zero the timer becomes idle, reports that with
 * one onTick, then calls onFinish.
 */
public class CountDownTimerService {
    private static final long TICK_MILLIS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CountDownTimerListener mListener;
    private long mTotalMillis;
    private long mRemainingMillis;
    private int mState = 0;

    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            mRemainingMillis -= TICK_MILLIS;
            if (mRemainingMillis > 0) {
                mListener.onTick();
                mHandler.postDelayed(this, TICK_MILLIS);
            } else {
                release();
                mListener.onFinish();
            }
        }
    };

    private CountDownTimerService(CountDownTimerListener listener, long millis) {
        mListener = listener;
        create(millis);
    }

    public static CountDownTimerService create(CountDownTimerListener listener, long millis) {
        return new CountDownTimerService(listener, millis);
    }

    /**
     * Sets a new length and makes the timer idle.
     */
    public void create(long millis) {
        mHandler.removeCallbacks(mTickRunnable);
        mTotalMillis = millis;
        mRemainingMillis = millis;
        mState = 0;
    }

    /**
     * Starts from the remaining time: the full length unless paused.
     */
    public void start() {
        mHandler.removeCallbacks(mTickRunnable);
        mState = 1;
        mHandler.postDelayed(mTickRunnable, TICK_MILLIS);
    }

    public void pauseTimer() {
        changeState(2);
    }

    public void stop() {
        mRemainingMillis = mTotalMillis;
        changeState(3);
    }

    /**
     * Drops the countdown, as at zero or when the device goes away.
     */
    public void release() {
        mRemainingMillis = mTotalMillis;
        changeState(0);
    }

    private void changeState(int state) {
        mHandler.removeCallbacks(mTickRunnable);
        mState = state;
        mListener.onTick();
    }

    public int getState() {
        return mState;
    }

    public long getRemainingTime() {
        return mRemainingMillis;
    }
}
