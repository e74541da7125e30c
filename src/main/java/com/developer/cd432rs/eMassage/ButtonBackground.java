package com.developer.cd432rs.eMassage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.developer.cd432rs.eMassageCn.R;

import util.DisplayUtil;

/**
 * Solid shapes for the control screen. A checked radio button is white with the focused colour as
 * its border and text; the others are filled with that colour under white text. Time buttons are
 * round, mode buttons square. Start and Stop are grey by default and take the focused colour when
 * FOCUSED.
 */
public class ButtonBackground {
    private Context mContext;

    public ButtonBackground(Context context) {
        mContext = context;
    }

    public Drawable getRadioBackground(String group) {
        return getRadioBackground("DEFAULT", group);
    }

    public Drawable getRadioBackground(String state, String group) {
        int focusedColor = DisplayUtil.getColor(mContext, R.color.colorTimeRadioFocusedBg);
        GradientDrawable drawable = shape(state.equals("FOCUSED") ? R.color.colorWhite : R.color.colorTimeRadioFocusedBg);
        if (group.equals("CountDownRadioGroup")) {
            drawable.setShape(GradientDrawable.OVAL);
        }
        drawable.setStroke(4, focusedColor);
        return drawable;
    }

    public Drawable getStrengthBackground() {
        return shape(R.color.colorTimeRadioFocusedBg);
    }

    public Drawable getFloatingBackground() {
        return shape(R.color.colorGreenDeep);
    }

    public Drawable getButtonBackground(String state) {
        return shape(state.equals("FOCUSED") ? R.color.colorTimeRadioFocusedBg : R.color.colorGrayDeep);
    }

    private GradientDrawable shape(int colorRes) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(DisplayUtil.getColor(mContext, colorRes));
        drawable.setCornerRadius(16);
        return drawable;
    }
}
