/*
 * Runs a countdown in one-second steps on a java.util.Timer and reports each tick and state change
 * to a static CountDownListener. A client binds, gets the service through LocalBinder, and calls
 * initService to set the listener and starting time before startCountDown, pauseCountDown or
 * stopCountDown, all of which call the listener. Remaining time is static, so every instance
 * shares it and it survives a pause. While counting, the service runs in the foreground with a
 * notification whose button sends it a cancel_service intent.
 */
package com.developer.cd432rs.eMassage.countdowntimer;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.developer.cd432rs.eMassageCn.R;

import java.util.Timer;
import java.util.TimerTask;

public class MyCountDownTimerService extends Service
{
	// properties
	public static MyCountDownTimerService instance;
	private boolean isForeground;
	
	private static CountDownListener listener;
	
	private Timer timer;
	private CountDownTask countDownTask;
	/**
	 * The timer thread lowers this value and clients read it, hence volatile; it is kept across
	 * pauses so a new timer resumes from it.
	 */
	private static volatile long remainingMillis = 0L;
	private static long totalMillis;
	private boolean isCounting = false;
	/**
	 * Codes passed to onStateChanged: startCountDown sets 1, pauseCountDown 2, stopCountDown 3 and
	 * resetState 0.
	 */
	private int state = 0;
	private NotificationManager notificationManager;
	
    private String logTag = "MyCountDownTimerService";
	
	// Binder given to clients
    private final IBinder binder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder
	{
        public MyCountDownTimerService getService()
		{
            // Return this instance so clients can call public methods
            return MyCountDownTimerService.this;
        }
    }

	private class CountDownTask extends TimerTask
	{
		@Override
		public void run()
		{
			// The task first runs at once and then every second, so 5000 ms goes 4000, 3000, 2000,
			// 1000, 0 and the count ends on the fifth run, about four seconds after the start.
			remainingMillis -= 1000L;
			Log.d("timmer", ""+remainingMillis);
			// Called on the Timer's own thread, not the main thread.
			listener.onTick();
			// Only an exact zero ends the count; stopCountDown then cancels the timer, leaves the
			// foreground and reports state 3.
			if(remainingMillis == 0){
				cancel();
                resetState();
                stopCountDown();
			}
		}
	}
	
    
    @Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("MyCountDownTimerService", "onCreate!!!!!");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
    @RequiresApi(api = Build.VERSION_CODES.N)
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(logTag, "onStartCommand");
        // An intent with extras comes from the notification's PendingIntent; a restart under
        // START_STICKY delivers a null intent, which falls to the branches below.
        if(intent!=null&&intent.getExtras()!=null){
            boolean cancelService=intent.getBooleanExtra("cancel_service",false);
            if(cancelService){
                Log.d(logTag, "onStartCommadn cancel_service !!");
                stopCountDown();
            } else {
                Log.d(logTag, "onStartCommadn cancel_service == null !!");
            }

        } else if(instance == null){
                Log.d("MyCountDownTimerService", "countDownTimerService = null");
        } else {
			Log.d("onStartCommand", "CountDownTimerUtil.PREPARE");
			// A start while the service is already listed as running ends the current count and
			// reports an interruption; otherwise only state 0 is reported.
			if(isServiceRunning()){
				Log.d("onStartCommand", "isMyServiceRunning");
				interruptCountDown();
			}
			else{
				listener.onStateChanged(0);
			}
		}
		return START_STICKY;
	}

    private boolean isServiceRunning()
    {
    	boolean result = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    	// Integer.MAX_VALUE asks for every running service so the class-name match misses none.
    	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
    		if (MyCountDownTimerService.class.getName().equals(service.service.getClassName()))
			{
    			result = true;
				break;
    		}
    	}
        return result;
    }

	@Override
	@Nullable
	public IBinder onBind(Intent intent)
	{
		Log.d("MyCountDownTimerService", "onBind!!!!!");
		return binder;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("MyCountDownTimerService", "onDestroy!!!!!");
        // Clears every notification this app has posted, including the countdown one.
        notificationManager.cancelAll();
        // A countdown still running stops with the service.
        if(timer!=null) {
            timer.cancel();
        }
	}

	public void startCountDown(){   
		Log.d("CountDownTimerService", "startCountDown");
		enableForeground();
		scheduleTimer();
        state = 1;
		listener.onStateChanged(state);
		isCounting = true;
    }

    public void pauseCountDown(){
        // Only the timer is cancelled; remainingMillis keeps its value, so startCountDown
        // continues from it with a new Timer.
        timer.cancel();
        state = 2;
        listener.onStateChanged(state);

    }

    public void stopCountDown(){
		// With no timer ever scheduled, nothing happens and the listener hears no state change.
		if(timer!=null) {
                isCounting = false;
                Log.d("CountDownTimerService", "stopCountDown");
                timer.cancel();
                disableForeground();
                resetState();
                state = 3;
                listener.onStateChanged(state);
        }

    }

    public void interruptCountDown(){
        Log.d(logTag, "interrupCountDown!!");
        stopCountDown();
        listener.onInterrupted();
    }



    private void resetState(){
		state = 0;
    }

	private void scheduleTimer(){
		// A cancelled Timer accepts no new tasks, so each start builds a fresh Timer and task.
		timer = new Timer();
		countDownTask = new CountDownTask();
		timer.scheduleAtFixedRate(countDownTask, 0, 1000);
	}

	public long getRemainingMillis(){
		return remainingMillis;
	}

    public void setRemainingMillis(long millis){
        this.remainingMillis = millis;
    }
	
	public void initService(CountDownListener listener, long millis)
	{
		Log.d("MyCountDownTimerService", "initService");
		// Fills the static instance that onStartCommand checks when an intent arrives without
		// extras.
		if(instance == null){
			instance = new MyCountDownTimerService();
		}
		this.listener = listener;
		this.totalMillis = millis;
		this.listener.onTick();
		// Only an empty count is reset to the total, so time left from a pause or an earlier count
		// is kept.
		if(remainingMillis == 0)
			remainingMillis = totalMillis;
		this.listener.onStateChanged(0);
	}
	

	private void enableForeground(){
        // Records in the preferences that the countdown notification is active; disableForeground
        // writes false.
        getSharedPreferences("MyCountDownTimerService",MODE_PRIVATE).edit().putBoolean("enable",true).commit();
		Log.d("MyCountDownTimerService", "enableForeground");
	    Intent intent=new Intent(this,MyCountDownTimerService.class);
        intent.putExtra("cancel_service",true);
        RemoteViews rv=new RemoteViews(getPackageName(), R.layout.notification_view);
        // The same intent serves the notification tap and its cancel button; both reach
        // onStartCommand with cancel_service true, which stops the count.
        PendingIntent pendingIntent=PendingIntent.getService(this,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.cancel_service_action, pendingIntent);
		Notification status=new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setTicker("Starting up !!")
				.setContentIntent(pendingIntent)
				.setCustomContentView(rv)
				.setOngoing(false)
				.build();
        isForeground=true;
	   // 1992 is the notification id; stopForeground(true) in disableForeground removes this
	   // notification.
	   startForeground(1992,status);
	}
	
    private void disableForeground(){
		Log.d("MyCountDownTimerService", "disableForeground");
        getSharedPreferences("MyCountDownTimerService",MODE_PRIVATE).edit().putBoolean("enable",false).commit();
        stopForeground(true);
        isForeground=false;
    }
}
