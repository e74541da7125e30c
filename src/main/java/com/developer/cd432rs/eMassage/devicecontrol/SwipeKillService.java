/*
 * Runs as a sticky service so that removing the app's task from recents calls onTaskRemoved, which
 * passes the event on to a static CountDownListener. setCountDownListener must have been called
 * before the task is removed.
 */
package com.developer.cd432rs.eMassage.devicecontrol;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.developer.cd432rs.eMassage.countdowntimer.CountDownListener;

public class SwipeKillService extends Service
{
    private static CountDownListener countDownListener;

    private final IBinder binder = new SwipeKillBinder();

    public class SwipeKillBinder extends Binder
    {
        public SwipeKillService getService(){
            return SwipeKillService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent intent){
        Log.d("StickyService", "onTaskRemoved");
        // Relies on a listener having been set before the task is removed.
        countDownListener.onTaskRemoved();
    }

    public void setCountDownListener(CountDownListener listener){
        // Only the first listener is kept; later calls change nothing.
        if(countDownListener == null){
            countDownListener = listener;
        }
    }
}
