package tw.com.valrolin.cidtpayment.model;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that shows its suggestions at once: any text, even none, is enough to
 * filter, and gaining focus runs the filter, whose result opens the drop-down.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

   public InstantAutoComplete(Context context) {
      super(context);
   }

   public InstantAutoComplete(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   @Override
   public boolean enoughToFilter() {
      // Always true, so even empty text filters and shows the whole list.
      return true;
   }

   @Override
   protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
      // super runs first so the view has the new focus state before filtering.
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
      // performFiltering goes through the adapter's filter, which does not exist until an adapter
      // is set.
      if (focused && getAdapter() != null) {
         performFiltering(getText(), 0);
      }
   }
}
