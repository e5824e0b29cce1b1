/*
 * LinearLayoutManager that sizes the RecyclerView to its content. onMeasure measures every adapter
 * item once through measureChild. measureChild gets a view from the recycler, measures it with
 * this manager's padding subtracted, writes its size plus margins into the shared childSizes array
 * and recycles the view. Sizes add up along the orientation, the first item sets the cross-axis
 * size, and an EXACTLY spec replaces the sum.
 */
package tw.com.valrolin.ttch.util;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class MyLayoutManager extends LinearLayoutManager {
    private static final String className = MyLayoutManager.class.getSimpleName();

    public MyLayoutManager(Context context) {
        super(context);
    }

    public MyLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Reused output buffer: index 0 is width and index 1 is height, both with margins. Each
     * measureChild call overwrites it; if measuring fails, the previous item's values remain.
     */
    private int[] childSizes = new int[2];

    private void measureChild(RecyclerView.Recycler recycler,
                              int position,
                              int widthSpec,
                              int heightSpec,
                              int[] result) {
        // Any exception while binding or measuring is printed and swallowed, leaving result
        // unchanged.
        try {
            final View child = recycler.getViewForPosition(position);
            if (child != null) {
                final RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        getPaddingLeft() + getPaddingRight(), p.width);
                final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        getPaddingTop() + getPaddingBottom(), p.height);
                child.measure(childWidthSpec, childHeightSpec);
                result[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                result[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                // Hands the view back so the later layout pass can reuse it instead of keeping a
                // child that was only measured.
                recycler.recycleView(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        // Horizontal layouts sum widths and take the first item's height; vertical layouts do the
        // reverse. Example: vertical items of height 10, 20 and 30 give height 60.
        for (int i = 0; i < getItemCount(); i++) {
            // Both specs use UNSPECIFIED mode, so wrap_content items report their natural size.
            measureChild(recycler, i,
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    childSizes);
            if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
                width = width + childSizes[0];
                height = i == 0 ? childSizes[1] : height;
            } else {
                width = i == 0 ? childSizes[0] : width;
                height = height + childSizes[1];
            }
        }
        // Only EXACTLY replaces the content size; AT_MOST and UNSPECIFIED keep the sum. For
        // example, EXACTLY 300 gives 300, while AT_MOST 300 with items summing to 400 gives 400.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }
        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }
        // This replaces the default measuring, so these values become the RecyclerView's measured
        // size.
        setMeasuredDimension(width, height);
    }
}
