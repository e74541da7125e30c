/*
 * Follows the first launch, when no "Init" preference is set: MainCnActivity finishes and opens
 * SplashNewActivity, which loads a page, shows a data-check dialog for three seconds and fills
 * ImageTable from the assets. Rows are compared with the "cn" section of massage.json, keyed by
 * each image name. After Confirm the control screen opens, and later launches stay on it. Further
 * tests cover recreating the splash, leaving it early, the earlier SplashActivity and the EXIT
 * extra.
 */
package com.developer.cd432rs.eMassage;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import com.developer.cd432rs.eMassageCn.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import sqlite.ImageDbHelper;
import usbstub.MassageDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW", shadows = {MassageDevice.UsbManagerShadow.class, MassageDevice.ConnectionShadow.class})
public class FirstUseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainCnActivity.class);
    }

    @Test
    public void firstStartLoadsTheAcupointsAndConfirmOpensTheControlScreen() throws Exception {
        // No preference is set in this test, so this launch counts as the first.
        MassageDevice.plugIn(app);
        MainCnActivity first = Robolectric.buildActivity(MainCnActivity.class, launcher()).setup().get();
        assertTrue(first.isFinishing());
        Intent toSplash = shadowOf(first).getNextStartedActivity();
        assertEquals(SplashNewActivity.class.getName(), toSplash.getComponent().getClassName());

        SplashNewActivity splash = Robolectric.buildActivity(SplashNewActivity.class, toSplash).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/splashpage/cn_index.html",
                shadowOf((WebView) splash.findViewById(R.id.webView1)).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.check_data_version), shadowOf(dialog).getMessage());

        InputStream json = app.getAssets().open("massage.json");
        // The \A delimiter makes Scanner return the whole stream as one token.
        JSONObject cn = new JSONObject(new Scanner(json, "UTF-8").useDelimiter("\\A").next()).getJSONObject("cn");
        String[] images = app.getAssets().list("myimages");
        Cursor rows = new ImageDbHelper(app).getReadableDatabase()
                .rawQuery("select index_num, title, content, img1name, img2name from ImageTable", null);
        // One row per file in myimages; index_num holds the name that keys title and content in
        // the JSON and, with .jpg added, forms the image URL.
        assertEquals(images.length, rows.getCount());
        while (rows.moveToNext()) {
            String name = rows.getString(0);
            assertEquals(cn.getJSONObject("title").getString(name), rows.getString(1));
            assertEquals(cn.getJSONObject("content").getString(name), rows.getString(2));
            assertEquals("file:///android_asset/myimages/" + name + ".jpg", rows.getString(3));
            // img2name is stored as "", not null, for these single-image rows.
            assertEquals("", rows.getString(4));
        }

        // The dialog closes by itself after three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
        splash.findViewById(R.id.confirm_btn).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(MainCnActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // The splash run marked first use as done, so this launch neither finishes nor starts
        // another screen.
        MainCnActivity second = Robolectric.buildActivity(MainCnActivity.class, launcher()).setup().get();
        assertFalse(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void turningTheSplashKeepsOneRowPerAcupoint() throws Exception {
        // Recreating runs the load twice; the row count still equals the image count because
        // repeated index_num values replace their rows.
        Robolectric.buildActivity(SplashNewActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getAssets().list("myimages").length,
                new ImageDbHelper(app).getReadableDatabase().rawQuery("select * from ImageTable", null).getCount());
    }

    @Test
    public void confirmWithinTheThreeSecondsTakesTheDialogAlongWithTheSplash() {
        ActivityController<SplashNewActivity> splash = Robolectric.buildActivity(SplashNewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        splash.get().findViewById(R.id.confirm_btn).performClick();
        // Destroying the splash right after Confirm must close the dialog; the idle afterwards
        // lets the pending three-second dismissal fire after the screen is gone.
        splash.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void earlierSplashLeavesOutImagesWithoutTitleAndStillEndsItsLoad() {
        // The earlier splash finds titles through fields of ImageResources, which lists none, so
        // no image gets a row, yet its dialog still closes after three seconds.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
        assertEquals(0, new ImageDbHelper(app).getReadableDatabase().rawQuery("select * from ImageTable", null).getCount());
    }

    @Test
    public void exitIntentEndsTheSplash() {
        SplashNewActivity splash = Robolectric.buildActivity(SplashNewActivity.class,
                new Intent(app, SplashNewActivity.class).putExtra("EXIT", true)).create().get();
        assertTrue(splash.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
