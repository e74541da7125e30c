/*
 * Shows one acupoint entry in a window built entirely in code: a title row with a close button and
 * divider, a scrollable description, and an ImageSwitcher of the entry's pictures above a row of
 * position dots. The entry arrives as the serializable "DATA" intent extra and must be read before
 * initLayout, which uses it throughout. initTitle, initContent and initImages run in that order
 * because each later view is placed BELOW an id that the previous one assigns. Horizontal swipes
 * on the switcher change currentIndex, load that picture through loadImage and re-highlight the
 * dots through updateDots. Most sizes are integer fractions of the screen width in 55ths and of
 * the height in 90ths.
 */
package com.developer.cd432rs.eMassage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.developer.cd432rs.eMassageCn.R;

import util.DisplayUtil;

import component.AutoResizeTextView;
import component.FontFitTextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import sqlite.DownloadDataObj;

//穴道說明activity
public class ExplicateActivity extends Activity implements View.OnTouchListener, ViewSwitcher.ViewFactory {
    /**
     * Position in imageUrls of the picture on screen; onTouch keeps it between 0 and the list size
     * minus one.
     */
    private int currentIndex;
    private ArrayList<String> imageUrls;
    private ImageView[] dotViews;
    /**
     * X coordinate of the last ACTION_DOWN on the switcher, compared with the ACTION_UP position
     * to find the swipe direction.
     */
    private float touchStartX;
    private ImageSwitcher imageSwitcher;
    private DownloadDataObj symptomData;
    private RelativeLayout contentLayout;
    private Context context;
    private MyApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        symptomData = (DownloadDataObj) getIntent().getSerializableExtra("DATA");
        app = (MyApp) getApplication();

        initLayout();
    }

    private void initLayout() {
        contentLayout = new RelativeLayout(this);

        // The content area is 45/55 of the screen width by 74/90 of its height, centred
        // vertically. Multiplying before dividing keeps integer precision: on 1100 x 1800 px it is
        // 1100 * 45 / 55 = 900 by 1800 * 74 / 90 = 1480.
        RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(context) * 45 / 55, DisplayUtil.getScreenHeight(context) * 74 / 90);
        contentLp.addRule(RelativeLayout.CENTER_VERTICAL);
        contentLayout.setLayoutParams(contentLp);

        // Order matters: initContent anchors below the divider id set in initTitle, and initImages
        // anchors below the text id set in initContent. The views are also added to contentLayout
        // in this order.
        initTitle();
        initContent();
        initImages();

        // Window features have to be requested before content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new BackgroundDrawables(context).getWindowBackground());
        this.getWindow().setContentView(contentLayout, contentLp);

        if(app.isForeignLocale()) {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();

            lp.dimAmount=0.9f;
        }
    }

    private void initTitle(){
        AutoResizeTextView title = new AutoResizeTextView(context);
        // The title spans 33/55 of the screen width after a left margin of 6/45 of the content
        // width, and ends where the close button cell starts. On an 1100 px wide screen the margin
        // is 900 * 6 / 45 = 120 and the title is 660 wide, ending at 780. The close cell (1100 * 6
        // / 55 = 120 wide, at margin 900 * 39 / 45 = 780) then fills 780 to 900.
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(context) * 33 / 55, DisplayUtil.getScreenHeight(context) * 7 / 90);

        titleLp.setMargins(DisplayUtil.getScreenWidth(context) * 45 / 55 * 6 / 45, 0, 0, 0);
        title.setLayoutParams(titleLp);

        String accessTitle = symptomData.getTitle();
        // Only the text before the first "、" is shown; a title without that separator is kept
        // whole.
        accessTitle = accessTitle.split("、")[0];
        if(!app.isForeignLocale()) {
            title.setText(accessTitle);
        }
        title.setTextColor(DisplayUtil.getColor(context, R.color.colorGrayDeep));
        // Pixel text size derived from the screen height in integer steps: on an 1800 px high
        // screen 1800 * 7 / 79 = 159, then * 3 / 5 = 95 px, inside a title row of 1800 * 7 / 90 =
        // 140 px.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.getScreenHeight(context) * 7 / 79 * 3 / 5);
        title.setMaxLines(1);
        title.setAddEllipsis(false);
        title.setGravity(Gravity.CENTER);

        RelativeLayout finishBtnLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(context) * 6 / 55, DisplayUtil.getScreenHeight(context) * 7 / 90);
        layoutParam.setMargins((DisplayUtil.getScreenWidth(context) * 45 / 55 * 39) / 45, 0, 0, 0);
        finishBtnLayout.setLayoutParams(layoutParam);

        ImageView finishBtn = new ImageView(context);

        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(context) * 4 / 55, DisplayUtil.getScreenWidth(context) * 4 / 55);
        // The square icon is 4/55 of the width, and its top margin centres it in the 7/90-high
        // row: on 1100 x 1800 that is (140 - 80) / 2 = 30 px.
        btnLp.setMargins(DisplayUtil.getScreenWidth(context) * 1 / 55, (DisplayUtil.getScreenHeight(context) * 7 / 90 - DisplayUtil.getScreenWidth(context) * 4 / 55) / 2 , 0, 0);
        finishBtn.setLayoutParams(btnLp);

        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.finishbtn);
        BitmapDrawable mbmp = new BitmapDrawable(context.getResources(), bmp);
        finishBtn.setBackground(mbmp);
        finishBtnLayout.addView(finishBtn);

        // The listener sits on the enclosing cell, so a tap anywhere in the 6/55-wide area closes
        // the activity, not only a tap on the icon.
        finishBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View splitLine = new View(context);

        // The divider is 2/900 of the screen height thick and starts right below the title row;
        // its id is the anchor for the description text.
        RelativeLayout.LayoutParams lineLp = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(context) * 45 / 55, DisplayUtil.getScreenHeight(context) * 2 / 900);
        lineLp.setMargins(0, DisplayUtil.getScreenHeight(context) * 7 / 90, 0, 0);
        splitLine.setLayoutParams(lineLp);
        splitLine.setBackgroundColor(DisplayUtil.getColor(context, R.color.colorGrayDeep));
        splitLine.setId(R.id.explicateActivityLineId);

        contentLayout.addView(title);
        contentLayout.addView(finishBtnLayout);
        contentLayout.addView(splitLine);
    }

    private void initContent() {
        final FontFitTextView text = new FontFitTextView(context, DisplayUtil.getScreenHeight(context) * 3 / 90);

        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(context) * 45 / 55, DisplayUtil.getScreenHeight(context) * 15 / 90);
        textLp.addRule(RelativeLayout.BELOW, R.id.explicateActivityLineId);
        textLp.setMargins(DisplayUtil.getScreenWidth(context) * 1 / 55, 0, DisplayUtil.getScreenWidth(context) * 1 / 55, 0);
        text.setLayoutParams(textLp);
        if(!app.isForeignLocale()) {
            text.setText(symptomData.getContent());
        }
        text.setTextColor(DisplayUtil.getColor(context, R.color.colorGrayDeep));

        text.setId(R.id.explicateActivityContentId);
        text.setSingleLine(false);
        // The description has a fixed height of 15/90 of the screen, so multi-line mode plus
        // ScrollingMovementMethod lets longer text scroll inside it.
        text.setMovementMethod(new ScrollingMovementMethod());

        contentLayout.addView(text);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initImages() {

        imageSwitcher = new ImageSwitcher(context);

        // 43/55 wide with a 1/55 left margin, which leaves 1/55 on the right of the 45/55 content
        // area.
        RelativeLayout.LayoutParams switcherLp = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(context) * 43 / 55, DisplayUtil.getScreenHeight(context) * 45 / 90);
        switcherLp.addRule(RelativeLayout.BELOW, R.id.explicateActivityContentId);
        switcherLp.setMargins(DisplayUtil.getScreenWidth(context) * 1 / 55, 0, 0, 0);
        imageSwitcher.setLayoutParams(switcherLp);

        imageSwitcher.setId(R.id.explicateActivityImageSwitcherId);
        // ImageSwitcher calls makeView through this factory to create the two ImageViews it
        // alternates between.
        imageSwitcher.setFactory(this);
        imageSwitcher.setOnTouchListener(this);

        RelativeLayout dotAreaLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams dotAreaLp = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(context) * 45 / 55, DisplayUtil.getScreenHeight(context) * 6 / 90);
        dotAreaLp.addRule(RelativeLayout.BELOW, R.id.explicateActivityImageSwitcherId);
        dotAreaLayout.setLayoutParams(dotAreaLp);

        LinearLayout dotLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams dotLp = new RelativeLayout.LayoutParams(DisplayUtil.getScreenWidth(context) * 45 / 55, DisplayUtil.getScreenHeight(context) * 6 / 90);
        dotLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dotLayout.setLayoutParams(dotLp);
        dotLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        dotLayout.setOrientation(LinearLayout.HORIZONTAL);
        dotAreaLayout.addView(dotLayout);


        imageUrls = symptomData.getImgsString();

        dotViews = new ImageView[imageUrls.size()];//按照圖片個數來生成

        //根據需要顯示圖片的個數，生成相應個數的圓點
        for (int i = 0; i < imageUrls.size(); i++) {
            ImageView dotView = new ImageView(context);
            dotViews[i] = dotView;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtil.getScreenHeight(context) * 15 / 900, DisplayUtil.getScreenHeight(context) * 15 / 900);
            lp.rightMargin = DisplayUtil.getScreenWidth(context) * 1/55;
            lp.leftMargin = DisplayUtil.getScreenWidth(context) * 1/55;
            // Centres each dot in the 6/90-high dot row: on an 1800 px high screen, (120 - 30) / 2
            // = 45 px.
            lp.topMargin = ((DisplayUtil.getScreenHeight(context) * 6 / 90) - (DisplayUtil.getScreenHeight(context) * 15 / 900)) / 2;

            dotView.setLayoutParams(lp);
            dotView.setBackground(new BackgroundDrawables(context).getDotNormal());

            dotLayout.addView(dotView);
        }

        // At least one image name is required: loadImage reads index 0 before its try block, so an
        // empty list throws here.
        currentIndex = 0;
        imageSwitcher.setImageDrawable(loadImage(currentIndex));
        updateDots(currentIndex);

        contentLayout.addView(imageSwitcher);

        // In a foreign locale the dot row is never attached, although the dots are still created
        // and updated.
        if(!app.isForeignLocale())
        {
            contentLayout.addView(dotAreaLayout);
        }
    }

    @Override
    public View makeView() {
        ImageView view = new ImageView(context);
        view.setBackgroundColor(DisplayUtil.getColor(context, R.color.colorWhite));
        // CENTER_CROP fills the switcher completely and crops whatever part of the picture
        // overflows.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the down and up events matter. Returning true for every event consumes the gesture,
        // which keeps the up event arriving after the down.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float touchCurrentX = event.getX();

                // The finger ended to the right of where it started, so step back one picture
                // unless already on the first. Any distance counts with no threshold, and a tap
                // that does not move changes nothing.
                if (touchCurrentX > touchStartX && currentIndex > 0) {
                    imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplication(),
                            R.anim.left_in));//向左滑動效果
                    imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplication(),
                            R.anim.right_out));//向左滑動效果
                    currentIndex--;
                    // currentIndex is already within range here, so the modulo leaves it
                    // unchanged.
                    imageSwitcher.setImageDrawable(loadImage(currentIndex % imageUrls.size()));
                    updateDots(currentIndex);
                }

                // The finger ended to the left, so advance unless on the last picture. The two x
                // comparisons are exclusive, so at most one branch runs per gesture.
                if (touchCurrentX < touchStartX && currentIndex < imageUrls.size() - 1) {
                    imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getApplication(),
                            R.anim.right_in));//向右滑動效果
                    imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplication(),
                            R.anim.lift_out));//向右滑動效果
                    currentIndex++;
                    imageSwitcher.setImageDrawable(loadImage(currentIndex));
                    updateDots(currentIndex);
                }

                break;
        }
        return true;
    }

    //底部選中小圓點
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateDots(int index) {
        // Every dot is repainted on each call: the selected drawable for index and the normal one
        // for the rest. An index outside the array leaves all dots normal.
        for (int i = 0; i < dotViews.length; i++) {
            if (i == index) {
                dotViews[i].setBackground(new BackgroundDrawables(context).getDotSelected());
            } else {
                dotViews[i].setBackground(new BackgroundDrawables(context).getDotNormal());
            }
        }
    }

    //load accupoint images
    private Drawable loadImage(int i) {
        // Names containing the asset URL prefix are decoded from the APK assets and rescaled; any
        // other name is opened from the app's private files directory through openFileInput. Any
        // exception inside the try is printed and null is returned, so the switcher then shows
        // only the white background of its view.
        String imagName = imageUrls.get(i);
        BitmapDrawable bd = null;

        //images from the assets folder or from internal storage
        try {
            if (imagName.contains("file:///android_asset")) {
                System.out.println(imagName+"<<<");

                BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
                // RGB_565 stores two bytes per pixel instead of four, which halves decode memory
                // at the cost of alpha.
                bitmapOption.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmapOption.inPurgeable = true;
                bitmapOption.inInputShareable = true;

                imagName = imagName.replace("file:///android_asset/", "");

                InputStream ims = getAssets().open(imagName);
                Bitmap image = BitmapFactory.decodeStream(ims, null, bitmapOption);
                ims.close();

                // scale to a width of 512, keeping the aspect ratio
                int width = 512;
                // Example: a 1024 x 768 asset becomes 512 x (768 * 512 / 1024) = 512 x 384.
                int height = (int) (image.getHeight() * ((double) width / image.getWidth()));

                image = Bitmap.createScaledBitmap(image, width, height,
                        true);
                bd = new BitmapDrawable(this.getResources(), image);
            } else
            {
                FileInputStream fis = context.openFileInput(imagName);
                Bitmap bm = BitmapFactory.decodeStream(fis);

                fis.close();
                bd = new BitmapDrawable(this.getResources(), bm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bd;
    }
}
