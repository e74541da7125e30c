/*
 * Robolectric tests that drive the app's services and application object through their lifecycle
 * methods and check what they report. The count-down timer's listener events, the swipe-kill
 * task-removal callback, a local close-app broadcast, the USB command sent when the task is
 * cleared, and a toast on a keyboard configuration change are checked. Recorder collects listener
 * callbacks as strings so each test can compare them with expected lists, and its await polls
 * until the timer's thread has delivered an event.
 */
package com.developer.cd432rs.eMassage;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.developer.cd432rs.eMassage.countdowntimer.CountDownListener;
import com.developer.cd432rs.eMassage.countdowntimer.MyCountDownTimerService;
import com.developer.cd432rs.eMassage.devicecontrol.SwipeKillService;
import com.developer.cd432rs.eMassageCn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import usbstub.MassageDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * One application object shared by every test, used for broadcasts, system services and
     * configuration changes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hears a service as the caller that bound it would, from any thread. */
    private static class Recorder implements CountDownListener {
        /**
         * Synchronized because the timer can call back from another thread while the test thread
         * reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void onTick() { events.add("tick"); }

        public void onStateChanged(int state) { events.add("state " + state); }

        public void onInterrupted() { events.add("interrupted"); }

        public void onTaskRemoved() { events.add("removed"); }

        /**
         * Polls every 50 ms up to 100 times, so it waits about five seconds at most, then fails
         * with the events seen so far.
         */
        void await(String event) throws InterruptedException {
            for (int i = 0; i < 100 && !events.contains(event); i++) {
                Thread.sleep(50);
            }
            assertTrue(events + " lacks " + event, events.contains(event));
        }
    }

    @Test
    public void countDownServiceTicksReportsItsStatesAndShowsANotification() throws Exception {
        MyCountDownTimerService service = Robolectric.buildService(MyCountDownTimerService.class).create().get();
        // The binder hands back the service itself, as a bound caller would get it.
        MyCountDownTimerService bound = ((MyCountDownTimerService.LocalBinder) service.onBind(new Intent())).getService();
        Recorder listener = new Recorder();

        bound.initService(listener, 2000);
        bound.startCountDown();
        // The test expects startCountDown to have put the service in the foreground with the
        // custom notification_view layout.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.notification_view, notification.contentView.getLayoutId());
        // State 3 marks the end of the run, so waiting for it lets the remaining-time and event
        // checks below see the finished count-down.
        listener.await("state 3");
        assertEquals(0, bound.getRemainingMillis());
        // For a 2000 ms count-down the test expects exactly three ticks.
        assertEquals(3, Collections.frequency(listener.events, "tick"));
        // With the ticks removed, only the state changes are left, in the order they arrived: 0,
        // 1, then 3.
        listener.events.removeAll(List.of("tick"));
        assertEquals(List.of("state 0", "state 1", "state 3"), listener.events);
        assertTrue(shadowOf(service).isForegroundStopped());

        listener.events.clear();
        // A 60000 ms run cannot finish during the test, so any state 3 here comes from the cancel
        // intent.
        bound.initService(listener, 60000);
        bound.startCountDown();
        bound.pauseCountDown();
        // Takes the intent saved inside the notification's pending intent and delivers it to
        // onStartCommand, as a tap on the notification would.
        Intent cancel = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        service.onStartCommand(cancel, 0, 2);
        // containsAll rather than equality, because this run's states come in between its own
        // earlier events.
        assertTrue(listener.events.toString(), listener.events.containsAll(List.of("state 1", "state 2", "state 3")));
    }

    @Test
    public void swipeKillServiceTellsItsListenerWhenTheTaskIsRemoved() {
        SwipeKillService service = Robolectric.buildService(SwipeKillService.class).create().get();
        Recorder listener = new Recorder();
        ((SwipeKillService.SwipeKillBinder) service.onBind(new Intent())).getService().setCountDownListener(listener);
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        service.onTaskRemoved(new Intent());
        assertEquals(List.of("removed"), listener.events);
    }

    @Test
    public void onAppCloseServiceBroadcastsCloseApp() {
        final List<String> received = new ArrayList<>();
        // The receiver is registered before the service runs so the broadcast cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("CLOSE_APP"));
            }
        }, new IntentFilter("com.example.cd432rs.oha.REQUEST_PROCESSED"));
        OnAppCloseService service = Robolectric.buildIntentService(OnAppCloseService.class).create().get();
        service.onHandleIntent(new Intent(app, OnAppCloseService.class));
        // The local broadcast is delivered through the main looper, so it must idle before
        // received is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("closeApp"), received);
    }

    @Test
    @Config(shadows = {MassageDevice.UsbManagerShadow.class, MassageDevice.ConnectionShadow.class})
    public void onClearFromRecentServiceClosesTheDeviceAndStopsOnTaskRemoval() {
        // Adds the device with permission granted, so the service can open it without a permission
        // request.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(MassageDevice.plugIn(app), true);
        OnClearFromRecentService service = Robolectric.buildService(OnClearFromRecentService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
        service.onTaskRemoved(new Intent());
        assertEquals(1, MassageDevice.COMMANDS.size());
        // The single control transfer recorded, printed as hex bytes.
        assertEquals("05 76 01 00 05 03", MassageDevice.hex(MassageDevice.COMMANDS.get(0)));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void hardwareKeyboardShowsTheScannerToast() {
        // Copies the current configuration and marks a hardware keyboard as present, then delivers
        // it to the application.
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        app.onConfigurationChanged(configuration);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Barcode Scanner detected"));
    }
}
