/*
 * Runs the app from the launcher through each activity it starts, with the USB device attached,
 * printing each screen's visible text, page URLs and dialog message and saving it as a PNG. start
 * holds the loop, follow moves to the next activity and destroys finished ones, and show with
 * print reports the current screen. The controllers map ties each live activity to its controller
 * so follow can end its lifecycle.
 */
package com.developer.cd432rs.eMassage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.developer.cd432rs.eMassageCn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import usbstub.MassageDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric as the phone would, with the massage device plugged in: from the
 * launcher, through each activity that the last one starts. Prints what each screen shows and saves
 * it as target/screen-N-NAME.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rTW", shadows = {MassageDevice.UsbManagerShadow.class, MassageDevice.ConnectionShadow.class})
public class StartApp {
    // Keyed by activity so a finishing activity can be paused, stopped and destroyed through its
    // own controller.
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    // Counts only screens actually shown, and numbers the saved image files.
    private int screen = 0;

    @Test
    public void start() throws Exception {
        MassageDevice.plugIn(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainCnActivity.class);
        ActivityController<MainCnActivity> first = Robolectric.buildActivity(MainCnActivity.class, launcher).setup();
        controllers.put(first.get(), first);
        Activity activity = first.get();
        // Each pass reports the screen and taps its confirm button if it has one; the loop ends
        // when an activity starts nothing more.
        do {
            show(activity);
            View confirm = activity.findViewById(R.id.confirm_btn);
            if (confirm != null) {
                // Advances the main looper's clock by three seconds so tasks posted with delays up
                // to then run before the click.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                confirm.performClick();
            }
        } while ((activity = follow(activity)) != null);
        System.out.println("Commands the device received: " + MassageDevice.COMMANDS.size());
    }

    private Activity follow(Activity from) {
        if (from.isFinishing()) {
            // remove also drops the activity from the map, so each controller is torn down once.
            controllers.remove(from).pause().stop().destroy();
        }
        // Takes the earliest not yet consumed intent this activity started; if it started none,
        // the walk ends.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            // The component name from the intent becomes the activity class; asSubclass rejects a
            // class that is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Activity activity) throws Exception {
        // Runs pending main-looper work first so the views reflect posted updates before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        // An activity that finished during setup gets no screen number and no image.
        if (activity.isFinishing()) {
            System.out.println("== " + name + " finished at once");
            return;
        }
        System.out.println("== Screen " + (++screen) + ": " + name);
        View root = activity.getWindow().getDecorView();
        print(root);
        // The latest dialog may belong to an earlier screen, so only one still showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Relative to the working directory, so the target folder must exist or FileOutputStream
        // throws.
        File file = new File("target/screen-" + screen + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    // Walks the view tree depth first; an invisible or gone view is skipped along with all its
    // children, and empty text is not printed.
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
