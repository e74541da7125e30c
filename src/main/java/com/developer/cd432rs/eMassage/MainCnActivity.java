/*
 * Runs a one-screen controller for a USB device matched by fixed vendor and product IDs. It builds
 * the whole interface in code, asks for USB permission, and once permission is granted it opens
 * the device and claims interface 0. It then sends a six-byte command through a control transfer.
 * The byte array mCmd is the shared state: mode buttons write byte 2, time buttons write byte 3,
 * the strength buttons write byte 4, and Start, Pause, Stop and session end write byte 5.
 * sendCommand pushes the whole array only while a connection exists. A CountDownTimerService times
 * each session, and its callbacks post to mHandler, which redraws the clock and resets the
 * controls when the timer goes idle or finishes. init must run before initLayout, because the
 * views read mStrength and mCountDownTime set there.
 */
package com.developer.cd432rs.eMassage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;

import util.DisplayUtil;
import com.developer.cd432rs.eMassage.countdowntimer.CountDownTimerListener;
import com.developer.cd432rs.eMassage.countdowntimer.CountDownTimerService;
import com.developer.cd432rs.eMassageCn.R;

import component.AutoResizeTextView;

/**
 * One onClick handles the action button, Start, Stop and both strength cells, told apart by view
 * id.
 */
public class MainCnActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    /**
     * App-defined action used both for the PendingIntent handed to requestPermission and for the
     * receiver's filter, so the permission reply reaches mUsbReceiver only while the two strings
     * match.
     */
    private static final String ACTION_USB_PERMISSION = "com.developer.cd432rs.eMassage.USB_PERMISSION";

    /**
     * Created in init with the 20-minute default. It is given a new length through create(long)
     * whenever the selected length changes while idle or stopped, and after each session ends. Its
     * getState() values steer both onClick and mHandler.
     */
    private CountDownTimerService countDownTimerService;

    private PendingIntent mPermissionIntent;
    private UsbManager mUsbManager;
    /**
     * Device from the last granted permission reply. onResume also overwrites it from the
     * launching intent's EXTRA_DEVICE, which is null when that extra is absent.
     */
    private UsbDevice eMassageDevice;
    /**
     * Non-null only from a granted permission reply until closeConnection. Start, Pause, Stop and
     * sendCommand all test it to decide whether the device is there to talk to.
     */
    private UsbDeviceConnection mUsbConnection;
    /**
     * Shared by the exit dialog and the not-inserted alert. Their button listeners cancel whatever
     * dialog diag holds, so each new dialog is stored in diag before it is shown.
     */
    private AlertDialog.Builder builder;
    private AlertDialog diag;
    private ProgressDialog mProgressDialog;
    /**
     * Screen-dim wake lock taken in onCreate with no timeout, held for the activity's whole life
     * on top of FLAG_KEEP_SCREEN_ON.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPM;
    /**
     * Same object as this. It is set in onCreate before initLayout, because every view builder and
     * listener reads it.
     */
    private Context mContext;

    /**
     * Always one of "10:00", "20:00" or "30:00". It is shown on the clock while idle and turned
     * into milliseconds by getCountDownTimeLong.
     */
    private String mCountDownTime;
    private Button mActionButton;
    private Button mStartBtn;
    private Button mStopBtn;
    private AutoResizeTextView mCountDownText;
    private RelativeLayout mContentLayout;
    private RelativeLayout mCountDownLayout;
    private RelativeLayout modeRaiodGroupLayout;
    private RadioGroup mModeRadioGroup;
    private RadioGroup mTimeRadioGroup;
    private TextView mStrengthDecreaseTV;
    private TextView mStrengthTV;
    private TextView mStrengthIncreaseTV;
    private RelativeLayout mStrengthLayout;
    private RelativeLayout mActionBtnLayout;
    private RelativeLayout mControlLayout;

    /**
     * Written by both radio-group builders; the mode group overwrites the time group's values with
     * identical ones, since both use the same sizes. mMarginLR is then read by the strength,
     * action and control rows so their edges line up with the radio buttons, which is why those
     * rows are built after a radio group.
     */
    private int mMarginTD = 0;
    private int mMarginLR = 0;
    /**
     * SharedPreferences file whose boolean "Init" decides in checkIsFirstUse whether the splash
     * activity is shown instead; this class only reads it.
     */
    private static final String PREFS_NAME = "eMassageCn";
    /**
     * Request code passed when the action button opens AcupointActivity.
     */
    final int REQUEST_CODE = 1;
    /**
     * Six-byte command built in init. Each control writes only its own index, and every send
     * carries the whole array, so one transfer always reports mode, time, strength and state
     * together.
     */
    private byte[] mCmd;
    /**
     * Kept within mMinStrength..mMaxStrength, 0..12, by the strength handlers; set to 2 by init
     * and again when a session ends.
     */
    private int mStrength = 0;
    private int mMaxStrength = 12;
    private int mMinStrength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This XML layout is replaced when initLayout calls setContentView with the code-built
        // layout.
        setContentView(R.layout.activity_main_cn);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // When this calls finish() the rest of onCreate still runs. The receiver is therefore
        // registered and the wake lock taken even on the way to the splash screen, and onDestroy
        // undoes both.
        checkIsFirstUse();

        System.out.println("####");
        mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MY_WAKE_LOCK");
        // Acquired once with no timeout; only the release in onDestroy lets the screen dim again.
        mWakeLock.acquire();
        mContext = this;
        usbInit();
        init();
        initLayout();
    }

    /**
     * A missing or false "Init" flag sends the user to SplashNewActivity and closes this activity;
     * a true flag leaves the activity as it is.
     */
    private void checkIsFirstUse() {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean init = settings.getBoolean("Init", false);
        if (init == false) {
            startActivity(new Intent(this, SplashNewActivity.class));
            finish();
        }
    }

    /**
     * Registers the receiver before asking for permission so the asynchronous reply cannot be
     * missed. It then scans the attached devices for the fixed vendor and product pair. With no
     * match attached, no request is made and mUsbConnection stays null, so Start shows the
     * not-inserted alert.
     */
    private void usbInit() {
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_STATE);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);

        // Map of every attached USB device, keyed by device name; empty when nothing is attached,
        // in which case the loop body never runs.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            System.out.println("==================================================================");
            // This first match block only prints interface details to standard output.
            if (device.getProductId() == mProductID && device.getVendorId() == mVendorID) {
                System.out.println(device.toString());
                System.out.println(device.getProductId() + "---" + device.getVendorId());

                System.out.println(device.getInterfaceCount());
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    System.out.println(intf.getEndpoint(0));
                }

                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    System.out.println("interfaceClass : " + intf.getInterfaceClass());
                    System.out.println("interfaceSubClass : " + intf.getInterfaceSubclass());
                    System.out.println("interfaceProtocol : " + intf.getInterfaceProtocol());
                }

            }

            System.out.println("==================================================================");
            // Each matching device gets its own permission request. The grant arrives later in
            // mUsbReceiver, which opens the connection.
            if (device.getProductId() == mProductID && device.getVendorId() == mVendorID) {
                System.out.println(device.toString());
                mUsbManager.requestPermission(device, mPermissionIntent);
            }
        }
    }

    /**
     * Strength and time are set before the timer is created, because getCountDownTimeLong reads
     * mCountDownTime: "20:00" gives 1,200,000 ms.
     */
    private void init() {
        Log.d("Init", "init");
        mStrength = 2;
        mCountDownTime = "20:00";

        countDownTimerService = CountDownTimerService.create(new TimerCallback(), getCountDownTimeLong());
        // Byte 3 starts at 0. The time group's initial check of the middle button sets it to 20,
        // but only if the timer reports state 0 or 3 at that moment. Byte 5 starts at 0x03, the
        // same value Stop sends, so mode and strength changes stay local until Start sets it to
        // 0x01.
        mCmd = new byte[6];
        mCmd[0] = 0x05;
        mCmd[1] = 0x76;
        mCmd[2] = 0x02;
        mCmd[3] = 0x00;
        mCmd[4] = intToByte(mStrength);
        mCmd[5] = 0x03;
        Log.d("Command Init", toStringComd());
    }

    /**
     * Keeps the low eight bits of the int. For example, 12 becomes 0x0C and 30 becomes 0x1E; an
     * input of 256 would wrap to 0x00. Every value passed here stays within 0..30.
     */
    private byte intToByte(int i) {
        return (byte) (i & 0xFF);
    }

    /**
     * Splits the screen height H into rows: clock H/4, each radio row 3H/16, and the strength,
     * action and control rows H/8 each, which adds up to H. For H = 1920 that gives 480, 360, 360,
     * 240, 240 and 240. The builders must run in this order because each row is placed BELOW the
     * id of the row before it.
     */
    private void initLayout() {
        mContentLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        mContentLayout.setBackgroundColor(Color.parseColor("#FCBE8F"));
        // The id lets the control row's bottom-alignment rule name this layout.
        mContentLayout.setId(R.id.contentLayout);
        initCountDownText();
        initCountDownRadioGroup();
        initModeRadioGroup();
        initStrengthLayout();
        initFloatingButton();
        initControlRadioGroup();

        // Replaces the XML content view from onCreate with the code-built tree.
        this.getWindow().setContentView(mContentLayout, contentLayoutParams);
    }

    /**
     * Top quarter of the screen holding the single-line clock, which shows mCountDownTime until
     * the timer ticks.
     */
    private void initCountDownText() {
        mCountDownText = new AutoResizeTextView(mContext);
        RelativeLayout.LayoutParams countDownTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtil.getScreenHeight(mContext) * 1 / 4);
        mCountDownText.setLayoutParams(countDownTextParams);
        mCountDownText.setId(R.id.countDownText);
        mCountDownText.setEllipsize(null);
        mCountDownText.setText(mCountDownTime);
        mCountDownText.setGravity(Gravity.CENTER);
        mCountDownText.setMaxLines(1);
        mCountDownText.setTextSize(200);
        mCountDownText.setBackgroundColor(Color.TRANSPARENT);
        mCountDownText.setTextColor(DisplayUtil.getColor(mContext, R.color.colorGrayDeep));
        mContentLayout.addView(mCountDownText);
    }

    /**
     * Builds a 3H/16 row: a two-pixel divider, a centred label a quarter of the row tall, and
     * three square length buttons below it.
     */
    private void initCountDownRadioGroup() {
        mCountDownLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams countDownLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 4);
        countDownLayoutParams.addRule(RelativeLayout.BELOW, R.id.countDownText);

        mCountDownLayout = new RelativeLayout(mContext);
        mCountDownLayout.setLayoutParams(countDownLayoutParams);
        mCountDownLayout.setId(R.id.countDownLayout);

        View dividline = new View(mContext);
        RelativeLayout.LayoutParams dividlineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
        dividlineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dividline.setBackgroundColor(DisplayUtil.getColor(mContext, R.color.colorGrayDeep));
        dividline.setLayoutParams(dividlineParams);

        TextView timeSettingText = new TextView(mContext);
        // The label is three fifths of the screen wide with a one-fifth left margin, which centres
        // it horizontally.
        RelativeLayout.LayoutParams timeSettingTextParams = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(mContext) * 3 / 5, (DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 4) * 1 / 4);
        timeSettingTextParams.setMargins(DisplayUtil.getScreenWidth(mContext) * 1 / 5, 0, 0, 0);
        timeSettingText.setLayoutParams(timeSettingTextParams);
        timeSettingText.setId(R.id.timesetting);
        timeSettingText.setGravity(Gravity.CENTER);
        timeSettingText.setText(R.string.timesetting);


        mTimeRadioGroup = new RadioGroup(mContext);
        RelativeLayout.LayoutParams radioGroupParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 4) * 3 / 4);
        radioGroupParams.addRule(RelativeLayout.BELOW, R.id.timesetting);
        mTimeRadioGroup.setLayoutParams(radioGroupParams);
        mTimeRadioGroup.setId(R.id.timeRadioGroup);
        mTimeRadioGroup.setOrientation(LinearLayout.HORIZONTAL);

        //正方形的按鈕
        int w = DisplayUtil.getScreenWidth(mContext) * 1 / 3;
        // w is a third of the screen width and h is the height under the label. The button side is
        // four fifths of the smaller of the two. For a 1080×1920 screen, w = 360 and h = 270, so
        // btnSize = 216 and mtl_r = 72. The margins 144, 72 and 72 then leave 144 px on the right,
        // which centres the three buttons.
        int h = (DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 4) * 3 / 4;
        int btnSize = 0;
        int mtl_r = 0;
        if (w > h) {
            System.out.println("w > h ");
            int mtd = 1 * h / 10;
            int mlr = (w - 4 * h / 5) / 2;
            mMarginTD = mtd;
            mMarginLR = mlr;
            btnSize = 4 * h / 5;
            mtl_r = mlr;
        } else {
            // When the column is not wider than the row, the gap is w/10. For example, w = 300
            // gives buttons of 240 and margins 60, 30 and 30, leaving 60 px on the right, so the
            // buttons are centred here too.
            int mtd = 1 * w / 10;
            int mlr = (h - 4 * w / 5) / 2;
            mMarginTD = mlr;
            mMarginLR = mtd;
            btnSize = 4 * w / 5;
            mtl_r = mtd;
        }

        RadioButton timerLeftBtn = new RadioButton(getApplicationContext());
        RadioGroup.LayoutParams leftBtnParams = new RadioGroup.LayoutParams(btnSize, btnSize);
        // The first button gets a double margin, so the free space is split evenly between the
        // left and right edges.
        leftBtnParams.setMargins(mtl_r * 2, 0, 0, 0);
        timerLeftBtn.setLayoutParams(leftBtnParams);
        timerLeftBtn.setId(R.id.timerLeftBtnId);
        timerLeftBtn.setText(R.string.countdownBtn1);
        timerLeftBtn.setGravity(Gravity.CENTER);
        timerLeftBtn.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        timerLeftBtn.setBackground(new ButtonBackground(this).getRadioBackground("CountDownRadioGroup"));
        // A transparent button drawable hides the radio circle, so only the background shows which
        // button is checked.
        timerLeftBtn.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

        RadioButton timerMiddleBtn = new RadioButton(getApplicationContext());
        RadioGroup.LayoutParams middleBtnParams = new RadioGroup.LayoutParams(btnSize, btnSize);
        middleBtnParams.setMargins(mtl_r, 0, 0, 0);
        timerMiddleBtn.setLayoutParams(middleBtnParams);
        timerMiddleBtn.setId(R.id.timerMiddleBtnId);
        timerMiddleBtn.setText(R.string.countdownBtn2);
        timerMiddleBtn.setGravity(Gravity.CENTER);
        timerMiddleBtn.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        timerMiddleBtn.setBackground(new ButtonBackground(this).getRadioBackground("CountDownRadioGroup"));
        timerMiddleBtn.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

        RadioButton timerRightBtn = new RadioButton(getApplicationContext());
        RadioGroup.LayoutParams rightBtnParams = new RadioGroup.LayoutParams(btnSize, btnSize);
        rightBtnParams.setMargins(mtl_r, 0, 0, 0);
        timerRightBtn.setLayoutParams(rightBtnParams);
        timerRightBtn.setId(R.id.timerRightBtnId);
        timerRightBtn.setText(R.string.countdownBtn3);
        timerRightBtn.setGravity(Gravity.CENTER);
        timerRightBtn.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        timerRightBtn.setBackground(new ButtonBackground(this).getRadioBackground("CountDownRadioGroup"));
        timerRightBtn.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

        mTimeRadioGroup.addView(timerLeftBtn);
        mTimeRadioGroup.addView(timerMiddleBtn);
        mTimeRadioGroup.addView(timerRightBtn);
        // The listener is attached before check() so that checking the middle button runs it. That
        // gives the middle button its focused look and sets the 20-minute length in the command.
        mTimeRadioGroup.setOnCheckedChangeListener(timerBtnlListener);
        mTimeRadioGroup.check(R.id.timerMiddleBtnId);

        mCountDownLayout.addView(dividline);
        mCountDownLayout.addView(timeSettingText);
        mCountDownLayout.addView(mTimeRadioGroup);
        mContentLayout.addView(mCountDownLayout);
    }

    /**
     * Same row geometry as the time group. It rewrites mMarginTD and mMarginLR with the same
     * numbers, because the width and height are computed identically.
     */
    private void initModeRadioGroup() {
        RelativeLayout.LayoutParams modeRaiodGroupLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 4);
        modeRaiodGroupLayoutParams.addRule(RelativeLayout.BELOW, R.id.countDownLayout);
        modeRaiodGroupLayout = new RelativeLayout(mContext);
        modeRaiodGroupLayout.setLayoutParams(modeRaiodGroupLayoutParams);
        modeRaiodGroupLayout.setId(R.id.modeRaiodGroupLayout);
        TextView modeText = new TextView(mContext);
        RelativeLayout.LayoutParams modeTextParams = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(mContext) * 3 / 5, (DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 4) * 1 / 4);
        modeTextParams.setMargins(DisplayUtil.getScreenWidth(mContext) * 1 / 5, 0, 0, 0);
        modeText.setLayoutParams(modeTextParams);
        modeText.setId(R.id.modeText);
        modeText.setGravity(Gravity.CENTER);
        modeText.setText(R.string.modeChoose);
        mModeRadioGroup = new RadioGroup(mContext);
        RelativeLayout.LayoutParams modeRadioGroupParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 4) * 3 / 4);
        modeRadioGroupParams.addRule(RelativeLayout.BELOW, R.id.modeText);
        mModeRadioGroup.setLayoutParams(modeRadioGroupParams);
        mModeRadioGroup.setId(R.id.modeLayout);
        mModeRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
        int w = DisplayUtil.getScreenWidth(mContext) * 1 / 3;
        int h = (DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 4) * 3 / 4;
        int btnSize = 0;
        int mtl_r = 0;
        if (w > h) {
            System.out.println("w > h ");
            int mtd = 1 * h / 10;
            int mlr = (w - 4 * h / 5) / 2;
            mMarginTD = mtd;
            mMarginLR = mlr;
            btnSize = 4 * h / 5;
            mtl_r = mlr;
        } else {
            int mtd = 1 * w / 10;
            int mlr = (h - 4 * w / 5) / 2;
            mMarginTD = mlr;
            mMarginLR = mtd;
            btnSize = 4 * w / 5;
            mtl_r = mtd;
        }

        RadioButton modelLeftBtn = new RadioButton(getApplicationContext());
        RadioGroup.LayoutParams leftBtnParams = new RadioGroup.LayoutParams(btnSize, btnSize);
        leftBtnParams.setMargins(mtl_r * 2, 0, 0, 0);
        modelLeftBtn.setLayoutParams(leftBtnParams);
        modelLeftBtn.setId(R.id.modelLeftBtnId);
        modelLeftBtn.setText(R.string.modelRadioText1);
        modelLeftBtn.setGravity(Gravity.CENTER);
        modelLeftBtn.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        modelLeftBtn.setBackground(new ButtonBackground(this).getRadioBackground("ModeRadioGroup"));
        modelLeftBtn.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

        RadioButton modelMiddleBtn = new RadioButton(getApplicationContext());
        RadioGroup.LayoutParams middleBtnParams = new RadioGroup.LayoutParams(btnSize, btnSize);
        middleBtnParams.setMargins(mtl_r, 0, 0, 0);
        modelMiddleBtn.setLayoutParams(middleBtnParams);
        modelMiddleBtn.setId(R.id.modelMiddleBtnId);
        modelMiddleBtn.setText(R.string.modelRadioText2);
        modelMiddleBtn.setGravity(Gravity.CENTER);
        modelMiddleBtn.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        modelMiddleBtn.setBackground(new ButtonBackground(this).getRadioBackground("ModeRadioGroup"));
        modelMiddleBtn.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

        RadioButton modelRightBtn = new RadioButton(getApplicationContext());
        RadioGroup.LayoutParams rightBtnParams = new RadioGroup.LayoutParams(btnSize, btnSize);
        rightBtnParams.setMargins(mtl_r, 0, 0, 0);
        modelRightBtn.setLayoutParams(rightBtnParams);
        modelRightBtn.setId(R.id.modelRightBtnId);
        modelRightBtn.setText(R.string.modelRadioText3);
        modelRightBtn.setGravity(Gravity.CENTER);
        modelRightBtn.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        modelRightBtn.setBackground(new ButtonBackground(this).getRadioBackground("ModeRadioGroup"));
        modelRightBtn.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

        mModeRadioGroup.addView(modelLeftBtn);
        mModeRadioGroup.addView(modelMiddleBtn);
        mModeRadioGroup.addView(modelRightBtn);
        // As with the time group, the listener goes on before check(). Checking the middle button
        // sets byte 2 to 0x02, and because byte 5 is still 0x03 the command is only logged.
        mModeRadioGroup.setOnCheckedChangeListener(modeBtnListener);
        mModeRadioGroup.check(R.id.modelMiddleBtnId);

        modeRaiodGroupLayout.addView(modeText);
        modeRaiodGroupLayout.addView(mModeRadioGroup);
        mContentLayout.addView(modeRaiodGroupLayout);
    }

    /**
     * H/8 row holding a label a quarter of a radio row tall, followed by decrease, value and
     * increase cells. For H = 1920 the row is 240 px, the label 90 px and the cells 150 px.
     */
    private void initStrengthLayout() {
        RelativeLayout.LayoutParams strengthLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ((DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 2 * 1 / 3)));
        strengthLayoutParams.addRule(RelativeLayout.BELOW, R.id.modeRaiodGroupLayout);
        mStrengthLayout = new RelativeLayout(mContext);
        mStrengthLayout.setLayoutParams(strengthLayoutParams);
        mStrengthLayout.setId(R.id.strengthLayout);
        int strengthTextH = (DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 4) * 1 / 4;
        TextView strengthText = new TextView(mContext);
        RelativeLayout.LayoutParams strengthTextParams = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(mContext) * 3 / 5, strengthTextH);
        strengthTextParams.setMargins(DisplayUtil.getScreenWidth(mContext) * 1 / 5, 0, 0, 0);

        strengthText.setLayoutParams(strengthTextParams);
        strengthText.setId(R.id.strengText);
        strengthText.setGravity(Gravity.CENTER);
        strengthText.setText(R.string.strength);

        // The cells take whatever height is left under the label, and their text is three fifths
        // of that height in pixels: 150 gives 90 px.
        int strengthLeftH = ((DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 2 * 1 / 3)) - strengthTextH;
        // Width W/3 − 2·mMarginLR, with a 2·mMarginLR first margin and mMarginLR gaps. For 1080 px
        // that is 216-px cells at 144, 72 and 72, exactly under the radio buttons above.
        int strengthLeftW = (DisplayUtil.getScreenWidth(mContext) * 1 / 3) - mMarginLR * 2;
        RelativeLayout.LayoutParams strengthLeftParams = new RelativeLayout.LayoutParams(strengthLeftW, strengthLeftH);
        strengthLeftParams.setMargins(mMarginLR * 2, 0, 0, 0);
        strengthLeftParams.addRule(RelativeLayout.BELOW, R.id.strengText);
        mStrengthDecreaseTV = new TextView(mContext);
        mStrengthDecreaseTV.setLayoutParams(strengthLeftParams);
        mStrengthDecreaseTV.setId(R.id.strengthDecrease);
        mStrengthDecreaseTV.setBackground(new ButtonBackground(mContext).getStrengthBackground());
        mStrengthDecreaseTV.setText("-");
        mStrengthDecreaseTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3 * strengthLeftH / 5);
        mStrengthDecreaseTV.setGravity(Gravity.CENTER);
        mStrengthDecreaseTV.setMaxLines(1);
        mStrengthDecreaseTV.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        // Both the decrease and increase cells route to onClick, which clamps the value and
        // decides whether to send it.
        mStrengthDecreaseTV.setOnClickListener(this);

        int strengthValueH = ((DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 2 * 1 / 3)) - strengthTextH;
        int strengthValueW = (DisplayUtil.getScreenWidth(mContext) * 1 / 3) - mMarginLR * 2;
        RelativeLayout.LayoutParams strengthValueParams = new RelativeLayout.LayoutParams(strengthValueW, strengthValueH);
        strengthValueParams.addRule(RelativeLayout.RIGHT_OF, R.id.strengthDecrease);
        strengthValueParams.addRule(RelativeLayout.BELOW, R.id.strengText);
        strengthValueParams.setMargins(mMarginLR, 0, 0, 0);
        mStrengthTV = new TextView(mContext);
        mStrengthTV.setLayoutParams(strengthValueParams);
        mStrengthTV.setId(R.id.stringthTv);
        mStrengthTV.setText(String.valueOf(mStrength));
        mStrengthTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3 * strengthValueH / 5);
        mStrengthTV.setGravity(Gravity.CENTER);
        mStrengthTV.setMaxLines(1);
        mStrengthTV.setTextColor(DisplayUtil.getColor(mContext, R.color.colorGrayDeep));
        int strengthRightH = ((DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 2 * 1 / 3)) - strengthTextH;
        int strengthRightW = (DisplayUtil.getScreenWidth(mContext) * 1 / 3) - mMarginLR * 2;
        RelativeLayout.LayoutParams strengthRightParams = new RelativeLayout.LayoutParams(strengthRightW, strengthRightH);
        strengthRightParams.addRule(RelativeLayout.RIGHT_OF, R.id.stringthTv);
        strengthRightParams.addRule(RelativeLayout.BELOW, R.id.strengText);
        strengthRightParams.setMargins(mMarginLR, 0, 0, 0);
        mStrengthIncreaseTV = new TextView(mContext);
        mStrengthIncreaseTV.setLayoutParams(strengthRightParams);
        mStrengthIncreaseTV.setId(R.id.strengthIncrease);
        mStrengthIncreaseTV.setBackground(new ButtonBackground(mContext).getStrengthBackground());
        mStrengthIncreaseTV.setText("+");
        mStrengthIncreaseTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3 * strengthRightH / 5);
        mStrengthIncreaseTV.setGravity(Gravity.CENTER);
        mStrengthIncreaseTV.setMaxLines(1);
        mStrengthIncreaseTV.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        mStrengthIncreaseTV.setOnClickListener(this);

        mStrengthLayout.addView(strengthText);
        mStrengthLayout.addView(mStrengthDecreaseTV);
        mStrengthLayout.addView(mStrengthTV);
        mStrengthLayout.addView(mStrengthIncreaseTV);
        mContentLayout.addView(mStrengthLayout);

    }

    /**
     * Full-width action button, W − 4·mMarginLR wide. For 1080 px with mMarginLR = 72 that is 792
     * px, starting at 144 px.
     */
    private void initFloatingButton() {
        mActionBtnLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams actionBtnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ((DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 2 * 1 / 3)));
        actionBtnLayoutParams.addRule(RelativeLayout.BELOW, R.id.strengthLayout);
        mActionBtnLayout.setLayoutParams(actionBtnLayoutParams);
        int floatBtnWedth = DisplayUtil.getScreenWidth(mContext) - mMarginLR * 4;
        int floatBtnHeight = (DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 2 * 1 / 3);
        mActionButton = new Button(mContext);
        RelativeLayout.LayoutParams floatBtnLayoutParams = new RelativeLayout.LayoutParams(floatBtnWedth, floatBtnHeight * 2 / 3);
        // The button is two thirds of the row tall, and the top margin is half the leftover third,
        // which centres it vertically: a 240-px row gives a 160-px button 40 px down.
        floatBtnLayoutParams.setMargins(mMarginLR * 2, 1 * floatBtnHeight / 3 * 1 / 2, 0, 0);
        mActionButton.setLayoutParams(floatBtnLayoutParams);
        mActionButton.setId(R.id.floatBtn);
        mActionButton.setText(R.string.referenceData);
        mActionButton.setTextColor(Color.WHITE);
        mActionButton.setGravity(Gravity.CENTER);
        mActionButton.setBackground(new ButtonBackground(mContext).getFloatingBackground());
        mActionButton.setOnClickListener(this);
        mActionBtnLayout.addView(mActionButton);
        mContentLayout.addView(mActionBtnLayout);
    }

    /**
     * Bottom row with Start and Stop side by side, pinned to the bottom of the content layout.
     */
    private void initControlRadioGroup() {
        RelativeLayout.LayoutParams controlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ((DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 2 * 1 / 3)));
        controlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.contentLayout);
        mControlLayout = new RelativeLayout(mContext);
        mControlLayout.setLayoutParams(controlLayoutParams);
        // Each button is (W − 5·mMarginLR)/2 wide: (1080 − 360)/2 = 360. A 144-px left margin and
        // a 72-px gap leave 144 px on the right.
        int w = ((DisplayUtil.getScreenWidth(mContext) - mMarginLR * 5) / 2);
        int h = (DisplayUtil.getScreenHeight(mContext) * 3 / 4 * 1 / 2 * 1 / 3);
        mStartBtn = new Button(getApplicationContext());
        RelativeLayout.LayoutParams startBtnParams = new RelativeLayout.LayoutParams(w, h * 3 / 4);
        // Buttons take three quarters of the row height, and the top margin is half the remaining
        // quarter: a 240-px row gives a 180-px button 30 px down.
        startBtnParams.setMargins(mMarginLR * 2, h * 1 / 4 * 1 / 2, 0, 0);
        mStartBtn.setLayoutParams(startBtnParams);
        mStartBtn.setId(R.id.countdownCtrlStartBtnId);
        mStartBtn.setText(R.string.play);
        mStartBtn.setGravity(Gravity.CENTER);
        mStartBtn.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        mStartBtn.setBackground(new ButtonBackground(this).getButtonBackground("DEFAULT"));
        mStartBtn.setOnClickListener(this);
        mStopBtn = new Button(getApplicationContext());
        RelativeLayout.LayoutParams stopBtnParams = new RelativeLayout.LayoutParams(w, h * 3 / 4);
        stopBtnParams.addRule(RelativeLayout.RIGHT_OF, R.id.countdownCtrlStartBtnId);
        stopBtnParams.setMargins(mMarginLR, h * 1 / 4 * 1 / 2, 0, 0);
        mStopBtn.setLayoutParams(stopBtnParams);
        mStopBtn.setId(R.id.countdownCtrlStopBtnId);
        mStopBtn.setText(R.string.stop);
        mStopBtn.setGravity(Gravity.CENTER);
        mStopBtn.setTextColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        mStopBtn.setBackground(new ButtonBackground(this).getButtonBackground("DEFAULT"));
        mStopBtn.setOnClickListener(this);

        mControlLayout.addView(mStartBtn);
        mControlLayout.addView(mStopBtn);
        mContentLayout.addView(mControlLayout);
    }

    /**
     * These calls undo work done in onCreate and must stay paired with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);
        mWakeLock.release();
        closeConnection();
    }

    /**
     * Closing the connection also releases the interface claimed on it.
     */
    private void closeConnection() {
        // A second call finds null and does nothing. Clearing the field is what makes Start,
        // Pause, Stop and sendCommand treat the device as absent.
        if (mUsbConnection != null) {
            mUsbConnection.close();
            mUsbConnection = null;
        }
    }

    /**
     * Receives the permission reply for the pending intent and the system detach broadcast. The
     * connection is opened only when permission is granted and the device extra is present; a
     * denial is just printed.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            eMassageDevice = device;
                            setupDeviceCommunication();

                        }
                    } else {
                        System.out.println("permission denied for device" + device);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                countDownTimerService.release();
                closeConnection();
            }
        }
    };

    /**
     * Works on interface 0 only. The endpoint loop only prints each endpoint's direction and
     * stores nothing, because the commands go out through control transfers on endpoint zero.
     */
    private void setupDeviceCommunication() {
        UsbInterface cmdInterface = eMassageDevice.getInterface(0);

        cmdInterface.getEndpoint(0);
        System.out.println("Count : " + cmdInterface.getEndpointCount());
        for (int i = 0; i < cmdInterface.getEndpointCount(); i++) {
            if (cmdInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                System.out.println("USB_DIR_OUT endpoint :  " + i);
            } else if (cmdInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                System.out.println("USB_DIR_IN endpoint :  " + i);
            }
        }
        // Once this is set, Start and sendCommand begin talking to the device.
        mUsbConnection = mUsbManager.openDevice(eMassageDevice);
        // With forceClaim true, Android disconnects any kernel driver bound to the interface so
        // the app can claim it.
        mUsbConnection.claimInterface(cmdInterface, forceClaim);
    }

    /**
     * Renders each byte as two uppercase hex digits followed by a space. The command built in init
     * prints as "0x05 0x76 0x02 0x00 0x02 0x03 " with a trailing space.
     */
    private String toStringComd() {
        String data = "";
        for (int i = 0; i < mCmd.length; i++) {
            data += String.format("0x%02X", mCmd[i]) + " ";
        }
        return data;
    }

    /**
     * Does nothing when no connection is open. Otherwise it sends all six bytes with a timeout of
     * 0, so the device always receives the current mode, length, strength and state together.
     */
    private void sendCommand() {
        if (mUsbConnection != null) {
            System.out.println("Send command + MainCnActivity sendCommand()");
            mUsbConnection.controlTransfer(0x21, 9, 0x0301, 0x0100, mCmd, mCmd.length, 0);
            Log.d("Command Send", toStringComd());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume");
        // Takes the device from the intent that started the activity, which is null when no USB
        // extra was attached. The open mUsbConnection is not touched, so commands keep going to
        // the device already opened.
        UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        eMassageDevice = device;
    }

    /**
     * Fixed IDs that usbInit and the finish handler both compare against when picking which
     * attached device to ask permission for.
     */
    private final int mVendorID = 0x258a;
    private final int mProductID = 0x1004;
    /**
     * Passed to claimInterface so the interface is claimed even when a kernel driver holds it.
     */
    private boolean forceClaim = true;
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {

         // Back never closes the screen directly; it asks first. The "yes" label sits on the
         // negative button and "no" on the positive.
         builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.app_name);
         builder.setMessage(R.string.exist);
         builder.setNegativeButton(mContext.getString(R.string.yes), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When connected, stops the timer and sends the stop state byte 0x03 before
                // leaving, using the same transfer as sendCommand.
                if (mUsbConnection != null) {
                    System.out.println("Send command + MainCnActivity sendCommand()");
                    countDownTimerService.stop();
                    mCmd[5] = 0x03;
                    mUsbConnection.controlTransfer(0x21, 9, 0x0301, 0x0100, mCmd, mCmd.length, 0);
                    Log.d("Command Send", toStringComd());
                }

                // After finishing, the home screen is brought to the front rather than going back
                // to any previous activity.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                finish();
                startActivity(intent);
            }
        });
        builder.setPositiveButton(mContext.getString(R.string.no), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                diag.cancel();
            }
        });
        diag = builder.create();
        diag.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.floatBtn:
                startActivityForResult(new Intent(MainCnActivity.this, AcupointActivity.class), REQUEST_CODE);
                break;
            // mControlStatus 0 (idle) or 2 (paused) means Start begins or resumes, and 1 means it
            // pauses. The button label toggles between play and pause, and Stop gets the focused
            // background while a session is live.
            case R.id.countdownCtrlStartBtnId:
                Drawable fgBD = new ButtonBackground(mContext).getButtonBackground("FOCUSED");
                Drawable bdBD = new ButtonBackground(mContext).getButtonBackground("DEFAULT");

                System.out.println("mControlStatus : " + mControlStatus);
                if (mControlStatus == 0 || mControlStatus == 2) {
                    // Starting needs an open connection; without one, the not-inserted alert
                    // appears and the state stays unchanged.
                    if(mUsbConnection != null) {
                        mStartBtn.setText(R.string.pause);
                        mStartBtn.setBackground(bdBD);
                        mControlStatus = 1;
                        // After a pause the timer state is 2, not 1, so this block also runs on
                        // resume. It restarts the timer and sends byte 5 = 0x01 together with any
                        // strength or mode changes made while paused.
                        if (countDownTimerService.getState() != 1) {
                            lockTimeRadioGroup();
                            countDownTimerService.start();
                            System.out.println("Strength : " + mStrength);
                            mCmd[5] = 0x01;
                            sendCommand();
                        }
                        lockTimeRadioGroup();
                        mStopBtn.setBackground(fgBD);
                    }else{
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(R.string.usb_not_insert_alert);
                        builder.setNegativeButton("OK", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                diag.cancel();
                            }
                        });
                        diag = builder.create();
                        diag.show();
                    }
                } else if (mControlStatus == 1) {
                    // Pausing is ignored when the connection is gone, for example after a detach.
                    if(mUsbConnection != null) {
                        mStartBtn.setText(R.string.play);
                        mStartBtn.setBackground(bdBD);
                        mControlStatus = 2;
                        // Only a running timer is paused and sent byte 5 = 0x02, so a second pause
                        // tap cannot send it twice.
                        if (countDownTimerService.getState() == 1) {
                            countDownTimerService.pauseTimer();
                            mCmd[5] = 0x02;
                            sendCommand();
                        }
                        mStopBtn.setBackground(fgBD);
                    }
                }
                break;
            case R.id.countdownCtrlStopBtnId:
                // The interface resets even without a connection. The stop byte 0x03 is sent only
                // when connected and the timer is running or paused.
                mControlStatus = 0;
                unLockTimeRadioGroup();
                Drawable bd = new ButtonBackground(mContext).getButtonBackground("DEFAULT");
                mStartBtn.setBackground(bd);
                mStartBtn.setText(R.string.play);
                mStopBtn.setBackground(bd);

                if (mUsbConnection != null && (countDownTimerService.getState() == 2 || countDownTimerService.getState() == 1)) {
                    countDownTimerService.stop();
                    unLockTimeRadioGroup();
                    mCmd[5] = 0x03;
                    sendCommand();
                }
                // The clock goes back to the selected length, such as "20:00", rather than the
                // time left.
                mCountDownText.setText(mCountDownTime);
                break;
            case R.id.strengthDecrease:
                // Clamped at the bottom: pressing − at 0 keeps 0 and still updates the command and
                // display.
                mStrength--;
                if (mStrength < mMinStrength) {
                    mStrength = mMinStrength;
                }
                mStrengthTV.setText(String.valueOf(mStrength));
                mCmd[4] = intToByte(mStrength);
                // Sent immediately only while byte 5 is 0x01 (running). Otherwise the new strength
                // waits in mCmd and goes out with the next Start.
                if (mCmd[5] == 0x01) {
                    sendCommand();
                } else {
                    Log.d("Command", toStringComd());
                }
                break;
            case R.id.strengthIncrease:
                // Clamped at mMaxStrength: pressing + at 12 keeps 12.
                mStrength++;
                if (mStrength > mMaxStrength) {
                    mStrength = mMaxStrength;
                }
                mStrengthTV.setText(String.valueOf(mStrength));
                mCmd[4] = intToByte(mStrength);
                if (mCmd[5] == 0x01) {
                    sendCommand();
                } else {
                    Log.d("Command", toStringComd());
                }
                break;
        }
    }

    /**
     * @param millis Remaining time in milliseconds
     * @return MM:SS format countdown timer
     */
    private String formateTimer(long millis) {
        int minutes = 0;

        if (millis >= 60 * 1000) {
            minutes = (int) (millis / (60 * 1000));
            millis -= minutes * 60 * 1000;
        }
        int seconds = (int) (millis / 1000);

        return formateNumber(minutes) + ":" + formateNumber(seconds);
    }

    /**
     * @param number assume as positive integer
     * @return leading "0" to each number less than 10
     */
    private String formateNumber(int number) {
        return String.format("%02d", number);
    }

    /**
     * Each branch records the new length. Only while the timer is idle (0) or stopped (3) does it
     * also give the timer the new length in milliseconds and write the minutes into byte 3. The
     * checked button gets the focused colours and the other two the defaults.
     */
    private RadioGroup.OnCheckedChangeListener timerBtnlListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Drawable focusedBackground = new ButtonBackground(mContext).getRadioBackground("FOCUSED", "CountDownRadioGroup");
            Drawable defaultBackground = new ButtonBackground(mContext).getRadioBackground("DEFAULT", "CountDownRadioGroup");
            int defaultTextColor = DisplayUtil.getColor(mContext, R.color.colorWhite);
            int focusedTextColor = DisplayUtil.getColor(mContext, R.color.colorTimeRadioFocusedBg);
            if (checkedId == R.id.timerLeftBtnId) {
                mCountDownTime = "10:00";
                if (countDownTimerService.getState() == 0
                        || countDownTimerService.getState() == 3) {
                    mCountDownText.setText(mCountDownTime);
                    // For "10:00" this passes 600,000 ms; byte 3 becomes 10, which is 0x0A.
                    countDownTimerService.create(getCountDownTimeLong());
                    mCmd[3] = intToByte(10);
                    Log.d("Command", toStringComd());
                }

                RadioButton leftBtn = group.findViewById(checkedId);
                leftBtn.setTextColor(focusedTextColor);
                leftBtn.setBackground(focusedBackground);
                RadioButton middleBtn = group.findViewById(R.id.timerMiddleBtnId);
                middleBtn.setTextColor(defaultTextColor);
                middleBtn.setBackground(defaultBackground);
                RadioButton rightBtn = group.findViewById(R.id.timerRightBtnId);
                rightBtn.setTextColor(defaultTextColor);
                rightBtn.setBackground(defaultBackground);
            } else if (checkedId == R.id.timerMiddleBtnId) {
                mCountDownTime = "20:00";

                if (countDownTimerService.getState() == 0
                        || countDownTimerService.getState() == 3) {
                    mCountDownText.setText(mCountDownTime);
                    countDownTimerService.create(getCountDownTimeLong());
                    mCmd[3] = intToByte(20);
                    Log.d("Command", toStringComd());
                }

                RadioButton leftBtn = group.findViewById(R.id.timerLeftBtnId);
                leftBtn.setTextColor(defaultTextColor);
                leftBtn.setBackground(defaultBackground);
                RadioButton middleBtn = group.findViewById(checkedId);
                middleBtn.setTextColor(focusedTextColor);
                middleBtn.setBackground(focusedBackground);
                RadioButton rightBtn = group.findViewById(R.id.timerRightBtnId);
                rightBtn.setTextColor(defaultTextColor);
                rightBtn.setBackground(defaultBackground);
            } else if (checkedId == R.id.timerRightBtnId) {
                mCountDownTime = "30:00";
                if (countDownTimerService.getState() == 0
                        || countDownTimerService.getState() == 3) {
                    mCountDownText.setText(mCountDownTime);
                    countDownTimerService.create(getCountDownTimeLong());
                    mCmd[3] = intToByte(30);
                    Log.d("Command", toStringComd());
                }
                RadioButton leftBtn = group.findViewById(R.id.timerLeftBtnId);
                leftBtn.setTextColor(defaultTextColor);
                leftBtn.setBackground(defaultBackground);
                RadioButton middleBtn = group.findViewById(R.id.timerMiddleBtnId);
                middleBtn.setTextColor(defaultTextColor);
                middleBtn.setBackground(defaultBackground);
                RadioButton rightBtn = group.findViewById(checkedId);
                rightBtn.setTextColor(focusedTextColor);
                rightBtn.setBackground(focusedBackground);
            }
            // The clock always shows the selected length after a change.
            mCountDownText.setText(mCountDownTime);
        }
    };

    /**
     * Left, middle and right write 0x01, 0x02 and 0x03 into byte 2 and restyle the three buttons.
     * The change is sent at once only while byte 5 is 0x01; otherwise it goes out with the next
     * Start.
     */
    private RadioGroup.OnCheckedChangeListener modeBtnListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Drawable focusedBackground = new ButtonBackground(mContext).getRadioBackground("FOCUSED", "ModeRadioGroup");
            Drawable defaultBackground = new ButtonBackground(mContext).getRadioBackground("DEFAULT", "ModeRadioGroup");
            int defaultTextColor = DisplayUtil.getColor(mContext, R.color.colorWhite);
            int focusedTextColor = DisplayUtil.getColor(mContext, R.color.colorTimeRadioFocusedBg);
            if (checkedId == R.id.modelLeftBtnId) {
                RadioButton leftBtn = group.findViewById(checkedId);
                leftBtn.setTextColor(focusedTextColor);
                leftBtn.setBackground(focusedBackground);
                RadioButton middleBtn = group.findViewById(R.id.modelMiddleBtnId);
                middleBtn.setTextColor(defaultTextColor);
                middleBtn.setBackground(defaultBackground);
                RadioButton rightBtn = group.findViewById(R.id.modelRightBtnId);
                rightBtn.setTextColor(defaultTextColor);
                rightBtn.setBackground(defaultBackground);
                mCmd[2] = 0x01;
                if (mCmd[5] == 0x01) {
                    sendCommand();
                } else {
                    Log.d("Command", toStringComd());
                }
            } else if (checkedId == R.id.modelMiddleBtnId) {
                RadioButton leftBtn = group.findViewById(R.id.modelLeftBtnId);
                leftBtn.setTextColor(defaultTextColor);
                leftBtn.setBackground(defaultBackground);
                RadioButton middleBtn = group.findViewById(checkedId);
                middleBtn.setTextColor(focusedTextColor);
                middleBtn.setBackground(focusedBackground);
                RadioButton rightBtn = group.findViewById(R.id.modelRightBtnId);
                rightBtn.setTextColor(defaultTextColor);
                rightBtn.setBackground(defaultBackground);
                mCmd[2] = 0x02;
                if (mCmd[5] == 0x01) {
                    sendCommand();
                } else {
                    Log.d("Command", toStringComd());
                }
            } else if (checkedId == R.id.modelRightBtnId) {
                RadioButton leftBtn = group.findViewById(R.id.modelLeftBtnId);
                leftBtn.setTextColor(defaultTextColor);
                leftBtn.setBackground(defaultBackground);
                RadioButton middleBtn = group.findViewById(R.id.modelMiddleBtnId);
                middleBtn.setTextColor(defaultTextColor);
                middleBtn.setBackground(defaultBackground);
                RadioButton rightBtn = group.findViewById(checkedId);
                rightBtn.setTextColor(focusedTextColor);
                rightBtn.setBackground(focusedBackground);
                mCmd[2] = 0x03;
                if (mCmd[5] == 0x01) {
                    sendCommand();
                } else {
                    Log.d("Command", toStringComd());
                }
            }
        }
    };

    /**
     * Forwards timer events to mHandler as message 1 for a tick and 2 for a finish. mHandler was
     * created on the main thread, so the view updates run there whatever thread the timer calls
     * from.
     */
    private class TimerCallback implements CountDownTimerListener {

        @Override
        public void onTick() {
            mHandler.sendEmptyMessage(1);
        }

        @Override
        public void onFinish() {
            mHandler.sendEmptyMessage(2);
        }

    }

    /**
     * Maps the three labels to milliseconds: "10:00" gives 600,000, "20:00" gives 1,200,000 and
     * "30:00" gives 1,800,000. Any other value gives 0.
     */
    private long getCountDownTimeLong() {
        long temp = 0;
        if (mCountDownTime == "10:00") {
            temp = 1 * 1000 * 60 * 10;
        } else if (mCountDownTime == "20:00") {
            temp = 1 * 1000 * 60 * 20;
        } else if (mCountDownTime == "30:00") {
            temp = 1 * 1000 * 60 * 30;
        }
        return temp;
    }

    /**
     * Disables each length button once a session starts, so the length cannot change while the
     * timer runs or is paused.
     */
    private void lockTimeRadioGroup() {
        for (int i = 0; i < mTimeRadioGroup.getChildCount(); i++) {
            mTimeRadioGroup.getChildAt(i).setEnabled(false);
        }
    }

    /**
     * Re-enables the length buttons. It is called on Stop, on idle and on finish.
     */
    private void unLockTimeRadioGroup() {
        for (int i = 0; i < mTimeRadioGroup.getChildCount(); i++) {
            mTimeRadioGroup.getChildAt(i).setEnabled(true);
        }
    }

    /**
     * Start/Pause state kept by onClick: 0 idle, 1 running, 2 paused. It is set apart from the
     * timer's own state and reset to 0 by Stop and by the idle branch of mHandler.
     */
    private int mControlStatus = 0;

    // Timer states: 0 idle, 1 running, 2 paused, 3 stopped
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    countDownTimerService.getRemainingTime();
                    // A paused timer only changes the Start label back to play; the clock keeps
                    // the last time shown.
                    if (countDownTimerService.getState() == 2) {
                        mStartBtn.setText(R.string.play);
                        mStartBtn.setBackground(new ButtonBackground(mContext).getButtonBackground("DEFAULT"));
                    } else if (countDownTimerService.getState() == 1) {
                        mStartBtn.setText(R.string.pause);
                        mStartBtn.setBackground(new ButtonBackground(mContext).getButtonBackground("DEFAULT"));
                        mStopBtn.setBackground(new ButtonBackground(mContext).getButtonBackground("FOCUSED"));
                        // Only a running timer updates the clock, using the remaining milliseconds
                        // formatted as MM:SS.
                        mCountDownText.setText(formateTimer(countDownTimerService.getRemainingTime()));
                    } else if (countDownTimerService.getState() == 3) {
                        mStartBtn.setBackground(new ButtonBackground(mContext).getButtonBackground("DEFAULT"));
                        mStartBtn.setText(R.string.play);
                        mStopBtn.setBackground(new ButtonBackground(mContext).getButtonBackground("DEFAULT"));
                        mCountDownText.setText(mCountDownTime);
                        countDownTimerService.create(getCountDownTimeLong());
                    } else if (countDownTimerService.getState() == 0) {
                        mStartBtn.setBackground(new ButtonBackground(mContext).getButtonBackground("DEFAULT"));
                        mStartBtn.setText(R.string.play);
                        mStopBtn.setBackground(new ButtonBackground(mContext).getButtonBackground("DEFAULT"));
                        mCountDownText.setText(mCountDownTime);
                        mCmd[5] = 0x03;
                        sendCommand();
                        unLockTimeRadioGroup();
                        mTimeRadioGroup.check(R.id.timerMiddleBtnId);
                        mModeRadioGroup.check(R.id.modelMiddleBtnId);
                        mControlStatus = 0;
                        mCountDownText.setText(mCountDownTime);
                        mStrength = 2;
                        mCmd[4] = intToByte(mStrength);
                        mStrengthTV.setText(String.valueOf(mStrength));
                        countDownTimerService.create(getCountDownTimeLong());
                    }
                    break;
                }
                // Finish: the stop command goes out with strength reset to 2. The connection is
                // then closed and permission asked again, so the grant opens the device anew for
                // the next Start.
                case 2: {
                    mStrength = 2;
                    mStrengthTV.setText(String.valueOf(mStrength));
                    mStartBtn.setBackground(new ButtonBackground(mContext).getButtonBackground("DEFAULT"));
                    mStartBtn.setText(R.string.play);
                    mStopBtn.setBackground(new ButtonBackground(mContext).getButtonBackground("DEFAULT"));
                    mCmd[5] = 0x03;
                    mCmd[4] = intToByte(mStrength);
                    sendCommand();
                    // Unlocks the length buttons so a new length can be picked before the next
                    // session.
                    unLockTimeRadioGroup();
                    mCountDownText.setText(mCountDownTime);
                    mStrengthTV.setText(String.valueOf(mStrength));
                    // Gives the timer the selected length again so the next Start counts down from
                    // the full time.
                    countDownTimerService.create(getCountDownTimeLong());
                    closeConnection();
                    // If no matching device is attached at this point, no request is made and the
                    // connection stays closed, so Start shows the not-inserted alert.
                    for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                        if (device.getProductId() == mProductID && device.getVendorId() == mVendorID) {
                            mUsbManager.requestPermission(device, mPermissionIntent);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
}
