/*
 * IntentService that, for each intent it handles on its worker thread, sends an in-process
 * broadcast whose CLOSE_APP extra is "closeApp", then stops itself. Only receivers registered with
 * LocalBroadcastManager for the action set in broadcastMessage receive it.
 */
package com.developer.cd432rs.eMassage;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class OnAppCloseService extends IntentService{
    public OnAppCloseService() {
        // The string passed here names the IntentService worker thread.
        super("ServerSyncService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        broadcastMessage("closeApp");
        stopSelf();
    }

    private void broadcastMessage(String msg) {
        Log.d("sender", "Broadcasting result message: "+msg);
        Intent intent = new Intent("com.example.cd432rs.oha.REQUEST_PROCESSED");
        intent.putExtra("CLOSE_APP", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
