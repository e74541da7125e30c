package com.developer.cd432rs.eMassage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.developer.cd432rs.eMassageCn.R;

import util.DisplayUtil;

/**
 * Solid shapes for the acupoint detail: a white window and round page dots, grey for the other
 * images and the focused colour for the one shown.
 */
public class BackgroundDrawables {
    private Context mContext;

    public BackgroundDrawables(Context context) {
        mContext = context;
    }

    public Drawable getWindowBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(DisplayUtil.getColor(mContext, R.color.colorWhite));
        return drawable;
    }

    public Drawable getDotNormal() {
        return dot(R.color.colorGrayDeep);
    }

    public Drawable getDotSelected() {
        return dot(R.color.colorTimeRadioFocusedBg);
    }

    private Drawable dot(int colorRes) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(DisplayUtil.getColor(mContext, colorRes));
        return drawable;
    }
}
