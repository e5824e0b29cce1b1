/*
 * A TextView kept on one line with an ellipsis at the end. On each measure, while the text is
 * still cut off, it shrinks the text by one pixel and measures again, so long text gets smaller
 * until it fits.
 */
package tw.com.valrolin.cidtpayment.model;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class SingleLineTextView extends TextView
{

   public SingleLineTextView(Context context)
   {
      super(context);
      setSingleLine();
      setEllipsize(TextUtils.TruncateAt.END);
   }

   public SingleLineTextView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setSingleLine();
      setEllipsize(TextUtils.TruncateAt.END);
   }

   public SingleLineTextView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      setSingleLine();
      setEllipsize(TextUtils.TruncateAt.END);
   }

   /**
    * The layout is read only after super.onMeasure, because that pass builds it for the current
    * width.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      Layout layout = getLayout();
      if (layout != null)
      {
         int lines = layout.getLineCount();
         if (lines > 0)
         {
            // On a single line the last line is the only one, and a positive ellipsis count means
            // characters were cut.
            int ellipsisCount = layout.getEllipsisCount(lines - 1);
            if (ellipsisCount > 0 && getTextSize() > 1)
            {
               // Each pass takes one pixel off the size and measures again, so the size keeps
               // shrinking until no ellipsis remains or it is down to 1px.
               float textSize = getTextSize();

               // 縮小字體
               setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);
               // 使用新字體大小計測
               measure(widthMeasureSpec, heightMeasureSpec);
            }
         }
      }
   }

}
