/*
 * Makes a GridView grow to its full content height inside a scrolling parent.
 */
package cn.talnono.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** 放在 ScrollView 里的 GridView：不滚动，高度为全部内容 */
public class ReportGridView extends GridView {
    public ReportGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size that fits in the spec's 30 size bits. AT_MOST then
        // lets the grid measure every row instead of a single screen.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
