package tw.com.valrolin.ttch.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * 假如文字放不下會自動縮小字體
 */
public class SingleLineTextView extends AppCompatTextView {
    /**
     * Single-line text view that ellipsizes at the end and then shrinks its font until the text
     * fits.
     */
    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public SingleLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            // Shrinks by 1px and re-measures, recursing through onMeasure until no ellipsis
            // remains, the size is down to 1px or no layout is available. Example: 40px text that
            // still truncates at 37px ends at 36px.
            if (lines > 0 && layout.getEllipsisCount(lines-1) > 0 && getTextSize() > 1) {
                // 縮小 font-size
                float outSide = getTextSize();
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, outSide - 1);
                this.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
