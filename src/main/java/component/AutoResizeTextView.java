/*
 * Fits text into the view by trying pixel sizes downward from the largest one until a StaticLayout
 * of the text meets both the line limit and the inner height. It reruns on every text change, size
 * change and layout pass. It does nothing until the view has a positive inner width and height and
 * non-empty text.
 */
package component;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits its bounds. The size set through setTextSize is
 * the largest one used. When even the smallest size does not fit, the text ends in an ellipsis
 * unless setAddEllipsis(false) was called.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE = 8;

    /**
     * Upper bound in pixels, because getTextSize reports pixels whatever unit setTextSize was
     * given.
     */
    private float mMaxTextSize;
    private boolean mAddEllipsis = true;

    public AutoResizeTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public void setAddEllipsis(boolean addEllipsis) {
        mAddEllipsis = addEllipsis;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resizeText();
    }

    private void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
            return;
        }
        // A copy, so the trial sizes never change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        // Each pass starts from the largest size, so shorter text can grow back after longer text
        // shrank it.
        float size = mMaxTextSize;
        boolean fitting = fits(paint, text, size, width, height);
        // Steps one pixel at a time: with a largest size of 20 and text that first fits at 15, it
        // lays out at 20, 19, 18, 17, 16 and 15; if nothing fits it ends at 8.
        while (!fitting && size > MIN_TEXT_SIZE) {
            size--;
            fitting = fits(paint, text, size, width, height);
        }
        // The ellipsis is set only when even the last size tried still does not fit.
        if (mAddEllipsis && !fitting) {
            setEllipsize(TextUtils.TruncateAt.END);
        }
        if (size != getTextSize()) {
            // Calls the super method directly so the shrunken size does not overwrite mMaxTextSize
            // through the override above.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(TextPaint paint, CharSequence text, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // Both limits must hold: the line count within getMaxLines and the laid-out height within
        // the inner height.
        return layout.getLineCount() <= getMaxLines() && layout.getHeight() <= height;
    }
}
