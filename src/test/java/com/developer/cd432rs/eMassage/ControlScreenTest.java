/*
 * Drives the control screen under Robolectric with a stubbed USB massage device whose sent
 * commands are recorded in MassageDevice.COMMANDS. Each test launches MainCnActivity, clicks its
 * buttons, moves the main looper clock forward to run the one-second countdown, and checks the
 * clock text, button state and the hex of the last command. Comparing the asserted commands shows
 * which bytes move with what: the third with the mode button (01 left, 02 middle, 03 right), the
 * fourth with the minutes (0A for 10, 14 for 20), the fifth with strength, and the last with the
 * action (01 start, 02 pause, 03 stop).
 */
package com.developer.cd432rs.eMassage;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.developer.cd432rs.eMassageCn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import usbstub.MassageDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics give real text measurement and view sizes, which the clock-fit check relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rTW", shadows = {MassageDevice.UsbManagerShadow.class, MassageDevice.ConnectionShadow.class})
public class ControlScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainCnActivity screen;

    @Before
    public void notFirstUse() {
        // Marks first use as done so the launch stays on the control screen instead of finishing
        // toward SplashNewActivity, as FirstUseTest shows.
        app.getSharedPreferences("eMassageCn", 0).edit().putBoolean("Init", true).commit();
        // The recorded command list is static, so it is emptied before each test.
        MassageDevice.COMMANDS.clear();
    }

    private void open(boolean devicePlugged) {
        // Plugged in before launch so the screen sees the device from its first start.
        if (devicePlugged) {
            MassageDevice.plugIn(app);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainCnActivity.class);
        screen = Robolectric.buildActivity(MainCnActivity.class, launcher).setup().get();
        // Runs anything the screen posted during setup before the first assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Moves the main looper's clock forward, firing the countdown's delayed one-second ticks on
    // the way.
    private void seconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String clock() {
        return ((TextView) screen.findViewById(R.id.countDownText)).getText().toString();
    }

    // Throws when nothing has been sent, so it is only called where a command is expected.
    private String lastCommand() {
        return MassageDevice.hex(MassageDevice.COMMANDS.get(MassageDevice.COMMANDS.size() - 1));
    }

    private int textColor(int id) {
        return ((TextView) screen.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void showsTwentyMinutesWholeAndTheTimeButtonsChangeIt() {
        open(true);
        TextView clock = screen.findViewById(R.id.countDownText);
        assertEquals("20:00", clock());
        Paint paint = new Paint(clock.getPaint());
        // The default clock text must fit the view's measured width and font height at its drawn
        // size.
        assertTrue(paint.measureText("20:00") <= clock.getWidth());
        assertTrue(paint.getFontMetrics().descent - paint.getFontMetrics().ascent <= clock.getHeight());
        int focused = app.getColor(R.color.colorTimeRadioFocusedBg);
        int white = app.getColor(R.color.colorWhite);
        // A checked radio button shows the focused colour as text, as ButtonBackground describes;
        // unchecked ones show white.
        assertEquals(focused, textColor(R.id.timerMiddleBtnId));
        assertEquals(white, textColor(R.id.timerLeftBtnId));
        assertEquals(focused, textColor(R.id.modelMiddleBtnId));
        assertEquals(white, textColor(R.id.modelRightBtnId));

        click(R.id.timerLeftBtnId);
        assertEquals("10:00", clock());
        assertEquals(focused, textColor(R.id.timerLeftBtnId));
        assertEquals(white, textColor(R.id.timerMiddleBtnId));
        click(R.id.timerRightBtnId);
        assertEquals("30:00", clock());
        // Choosing a time only changes the clock; nothing goes to the device.
        assertTrue(MassageDevice.COMMANDS.isEmpty());
    }

    @Test
    public void startSendsTheCommandAndCountsDownWhileModeAndStrengthGoOutAtOnce() {
        open(true);
        click(R.id.strengthIncrease);
        assertTrue("nothing is sent before Start", MassageDevice.COMMANDS.isEmpty());
        click(R.id.strengthDecrease);
        click(R.id.countdownCtrlStartBtnId);
        // Strength went up and back down before Start, so the start command still carries the
        // default strength 02 with mode 02 and 20 minutes.
        assertEquals("05 76 02 14 02 01", lastCommand());
        seconds(1);
        assertEquals("19:59", clock());
        seconds(1);
        assertEquals("19:58", clock());
        // While the countdown runs, the time choices are disabled.
        assertFalse("time is locked while running", screen.findViewById(R.id.timerLeftBtnId).isEnabled());

        // Once running, mode and strength changes send a new command at once, still with the start
        // action 01.
        click(R.id.modelLeftBtnId);
        assertEquals("05 76 01 14 02 01", lastCommand());
        click(R.id.strengthIncrease);
        assertEquals("05 76 01 14 03 01", lastCommand());
    }

    @Test
    public void strengthStaysWithinZeroAndTwelve() {
        open(true);
        click(R.id.countdownCtrlStartBtnId);
        for (int i = 0; i < 15; i++) {
            click(R.id.strengthIncrease);
        }
        assertEquals("12", ((TextView) screen.findViewById(R.id.stringthTv)).getText().toString());
        // Fifteen presses up from 2 stop at 12, sent as 0C; fifteen presses down stop at 0.
        assertEquals("05 76 02 14 0C 01", lastCommand());
        for (int i = 0; i < 15; i++) {
            click(R.id.strengthDecrease);
        }
        assertEquals("0", ((TextView) screen.findViewById(R.id.stringthTv)).getText().toString());
        assertEquals("05 76 02 14 00 01", lastCommand());
    }

    @Test
    public void pauseHoldsTheClockAndStopStartsOverFromTheChosenTime() {
        open(true);
        click(R.id.timerLeftBtnId);
        click(R.id.countdownCtrlStartBtnId);
        seconds(2);
        // A second tap on Start pauses: 2 seconds into 10 minutes the clock holds at 09:58 and the
        // button shows the play text.
        click(R.id.countdownCtrlStartBtnId);
        assertEquals("05 76 02 0A 02 02", lastCommand());
        assertEquals(app.getString(R.string.play), ((TextView) screen.findViewById(R.id.countdownCtrlStartBtnId)).getText().toString());
        seconds(5);
        assertEquals("09:58", clock());
        click(R.id.countdownCtrlStartBtnId);
        assertEquals("05 76 02 0A 02 01", lastCommand());
        seconds(1);
        assertEquals("09:57", clock());

        // Stop sends action 03 and resets the clock to the chosen 10:00, where it stays until
        // Start counts from the full time again.
        click(R.id.countdownCtrlStopBtnId);
        assertEquals("05 76 02 0A 02 03", lastCommand());
        assertEquals("10:00", clock());
        seconds(5);
        assertEquals("10:00", clock());
        click(R.id.countdownCtrlStartBtnId);
        seconds(1);
        assertEquals("09:59", clock());
    }

    @Test
    public void reachingZeroSendsAStopWithStrengthTwoAndTheNextStartRunsAgain() {
        open(true);
        click(R.id.timerLeftBtnId);
        click(R.id.modelRightBtnId);
        click(R.id.countdownCtrlStartBtnId);
        click(R.id.strengthIncrease);
        click(R.id.strengthIncrease);
        // Ten minutes minus one second leaves 00:01; the next tick reaches zero.
        seconds(10 * 60 - 1);
        assertEquals("00:01", clock());
        seconds(1);
        int count = MassageDevice.COMMANDS.size();
        // At zero two commands go out: a stop with the running settings (mode 03, 10 minutes,
        // strength 04), then a stop with the defaults; the screen returns to 20:00, strength 2 and
        // the middle mode.
        assertEquals("05 76 03 0A 04 03", MassageDevice.hex(MassageDevice.COMMANDS.get(count - 2)));
        assertEquals("05 76 02 14 02 03", lastCommand());
        assertEquals("20:00", clock());
        assertEquals("2", ((TextView) screen.findViewById(R.id.stringthTv)).getText().toString());
        assertTrue(((RadioButton) screen.findViewById(R.id.modelMiddleBtnId)).isChecked());

        // After the finish, Start works again from the reset defaults.
        click(R.id.countdownCtrlStartBtnId);
        assertEquals("05 76 02 14 02 01", lastCommand());
        seconds(1);
        assertEquals("19:59", clock());
    }

    @Test
    public void startWithoutTheDeviceShowsTheAlertAndSendsNothing() {
        open(false);
        // Without the device Start only shows the not-inserted alert: no command and no countdown.
        click(R.id.countdownCtrlStartBtnId);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.usb_not_insert_alert), shadowOf(alert).getMessage());
        assertTrue(MassageDevice.COMMANDS.isEmpty());
        seconds(3);
        assertEquals("20:00", clock());
    }

    @Test
    public void detachingTheDeviceStopsTheCountdown() {
        open(true);
        click(R.id.countdownCtrlStartBtnId);
        seconds(3);
        // Unplugging mid-run sends nothing more, resets the clock to 20:00, shows the play text
        // and enables the time buttons again.
        MassageDevice.unplug(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nothing goes to the detached device", "05 76 02 14 02 01", lastCommand());
        assertEquals("20:00", clock());
        seconds(5);
        assertEquals("20:00", clock());
        assertEquals(app.getString(R.string.play), ((TextView) screen.findViewById(R.id.countdownCtrlStartBtnId)).getText().toString());
        assertTrue(screen.findViewById(R.id.timerLeftBtnId).isEnabled());
    }

    @Test
    public void backAsksToLeaveAndYesStopsTheDeviceAndGoesHome() {
        open(true);
        click(R.id.countdownCtrlStartBtnId);
        screen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exist), shadowOf(ask).getMessage());
        // The positive button keeps the user here: the dialog closes and the screen does not
        // finish.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        // The negative button leaves: it sends a stop with the current settings, finishes and
        // starts the home screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05 76 02 14 02 03", lastCommand());
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
