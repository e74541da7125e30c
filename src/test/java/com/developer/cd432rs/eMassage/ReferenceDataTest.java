/*
 * Checks the reference screens after SplashNewActivity has filled ImageTable from the bundled
 * assets: the list opened from the control screen's floating button, the detail screen for a row,
 * swiping between a row's images with page dots, and the foreign-locale variants. Views are
 * reached by position in the detail layout, so the tests depend on the title being the first child
 * of the switcher's parent and the dots row following the switcher.
 */
package com.developer.cd432rs.eMassage;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.developer.cd432rs.eMassageCn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import sqlite.DownloadDataObj;
import sqlite.ImageDbHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics decode the asset images into real bitmaps so their pixel colours can be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rTW", shadows = ReferenceDataTest.RealViewAnimator.class)
public class ReferenceDataTest {
    /** Robolectric's own ViewAnimator shadow keeps the shown child apart from ImageSwitcher's: run the real one. */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Running the splash before each test gives every test the rows loaded from the assets.
     */
    @Before
    public void splashLoadsTheData() {
        Robolectric.buildActivity(SplashNewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AcupointActivity openList() {
        MainCnActivity control = Robolectric.buildActivity(MainCnActivity.class).setup().get();
        control.findViewById(R.id.floatBtn).performClick();
        Intent intent = shadowOf(control).getNextStartedActivity();
        assertEquals(AcupointActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AcupointActivity.class, intent).setup().get();
    }

    private ExplicateActivity openRow(AcupointActivity list, int position) {
        ListView listView = list.findViewById(R.id.listview);
        // Builds a fresh row with no recycled view and clicks it, which runs SymptomAdapter's
        // listener and starts ExplicateActivity with the row's object.
        listView.getAdapter().getView(position, null, listView).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ExplicateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ExplicateActivity.class, intent).setup().get();
    }

    private static int dotColor(ViewGroup dots, int i) {
        // Dots are GradientDrawables from BackgroundDrawables, so the fill colour tells the
        // selected dot from the others.
        return ((GradientDrawable) dots.getChildAt(i).getBackground()).getColor().getDefaultColor();
    }

    private static boolean showsBlue(ImageSwitcher switcher) {
        Bitmap image = ((BitmapDrawable) ((ImageView) switcher.getCurrentView()).getDrawable()).getBitmap();
        // Reads the centre pixel; the asserted cases have 2.jpg bluer than green there and 1.jpg
        // not, which is how the shown image is identified.
        int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        return Color.blue(pixel) > Color.green(pixel);
    }

    private static void swipe(ImageSwitcher switcher, float fromX, float toX) {
        // Down at fromX and up at toX 100 ms later on the same height: moving right (100 to 300)
        // goes back an image, moving left goes forward.
        long now = SystemClock.uptimeMillis();
        switcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void listShowsEveryAcupointInNumericOrderAndReturnsWith101() {
        AcupointActivity list = openList();
        ListView listView = list.findViewById(R.id.listview);
        // Numeric order, where text order would put "10" before "2".
        String[] order = {"1", "2", "10"};
        assertEquals(order.length, listView.getAdapter().getCount());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], ((DownloadDataObj) listView.getAdapter().getItem(i)).getIndex());
        }
        list.findViewById(R.id.returnBtn).performClick();
        assertTrue(list.isFinishing());
        // The return button and the back key both finish with result code 101.
        assertEquals(101, shadowOf(list).getResultCode());

        Activity again = openList();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(101, shadowOf(again).getResultCode());
    }

    @Test
    public void rowShowsItsShortTitleExplanationAndFirstImage() {
        ExplicateActivity detail = openRow(openList(), 0);
        ImageSwitcher switcher = detail.findViewById(R.id.explicateActivityImageSwitcherId);
        ViewGroup content = (ViewGroup) switcher.getParent();
        // Child 0 of the content is the title text; the explanation text is checked by its opening
        // words.
        assertEquals("合谷穴", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.explicateActivityContentId)).getText().toString().startsWith("位於手背"));
        assertTrue(!showsBlue(switcher));
        ViewGroup dots = (ViewGroup) ((ViewGroup) content.getChildAt(content.indexOfChild(switcher) + 1)).getChildAt(0);
        // One image gives one dot, already in the selected colour.
        assertEquals(1, dots.getChildCount());
        assertEquals(app.getColor(R.color.colorTimeRadioFocusedBg), dotColor(dots, 0));

        // Child 1 of the content closes the detail screen.
        content.getChildAt(1).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void swipesMoveBetweenTwoImagesAndStopAtTheEnds() {
        ImageDbHelper db = new ImageDbHelper(app);
        db.open();
        // A third acupoint with two images, 1.jpg first and 2.jpg second; index "3" sorts between
        // "2" and "10", at position 2.
        db.insert("3", "湧泉穴、足心", "位於足底前三分之一處。", "file:///android_asset/myimages/1.jpg",
                "file:///android_asset/myimages/2.jpg");
        db.close();
        AcupointActivity list = openList();
        assertEquals("3", ((DownloadDataObj) ((ListView) list.findViewById(R.id.listview)).getAdapter().getItem(2)).getIndex());
        ExplicateActivity detail = openRow(list, 2);
        ImageSwitcher switcher = detail.findViewById(R.id.explicateActivityImageSwitcherId);
        ViewGroup content = (ViewGroup) switcher.getParent();
        ViewGroup dots = (ViewGroup) ((ViewGroup) content.getChildAt(content.indexOfChild(switcher) + 1)).getChildAt(0);
        int selected = app.getColor(R.color.colorTimeRadioFocusedBg);

        // Swiping right on the first image stays there.
        swipe(switcher, 100, 300);
        assertTrue(!showsBlue(switcher));
        assertEquals(selected, dotColor(dots, 0));
        // Swiping left shows the second image and moves the selected colour to dot 1, greying dot
        // 0.
        swipe(switcher, 300, 100);
        assertTrue(showsBlue(switcher));
        assertEquals(selected, dotColor(dots, 1));
        assertEquals(app.getColor(R.color.colorGrayDeep), dotColor(dots, 0));
        // Another left swipe at the last image changes nothing; a right swipe then returns to the
        // first.
        swipe(switcher, 300, 100);
        assertTrue(showsBlue(switcher));
        assertEquals(selected, dotColor(dots, 1));
        swipe(switcher, 100, 300);
        assertTrue(!showsBlue(switcher));
        assertEquals(selected, dotColor(dots, 0));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void foreignLocaleShowsTheAppNameAndNoTitleOrDots() {
        // In English the list header shows the app name, the detail title is empty and the
        // switcher is the last child, so no dots row follows it.
        AcupointActivity list = openList();
        assertEquals(app.getString(R.string.app_name), ((TextView) list.findViewById(R.id.symptom)).getText().toString());
        ExplicateActivity detail = openRow(list, 0);
        ImageSwitcher switcher = detail.findViewById(R.id.explicateActivityImageSwitcherId);
        ViewGroup content = (ViewGroup) switcher.getParent();
        assertEquals("", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals(content.getChildCount() - 1, content.indexOfChild(switcher));
    }

    @Test
    public void foreignDetailScreenOpensWithItsTitleAndCloses() {
        // Built straight from an Intent with a DATA extra, the key SymptomAdapter also uses.
        DownloadDataObj data = new DownloadDataObj("1", "title", "content", "file:///android_asset/myimages/1.jpg");
        ExplicateForeignActivity detail = Robolectric.buildActivity(ExplicateForeignActivity.class,
                new Intent(app, ExplicateForeignActivity.class).putExtra("DATA", data)).setup().get();
        assertEquals("title", ((TextView) detail.findViewById(R.id.explicate_title)).getText().toString());
        detail.findViewById(R.id.finishedbtn).performClick();
        assertTrue(detail.isFinishing());
    }
}
