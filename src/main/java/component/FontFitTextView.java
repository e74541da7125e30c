package component;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text size, in pixels, is computed by the caller from the screen size.
 */
public class FontFitTextView extends TextView {

    public FontFitTextView(Context context, int textSizePx) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }
}
