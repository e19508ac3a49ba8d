/*
 * Keeps a draggable ObjectiveCaseMoveButton and the ObjectiveCaseViewPager under it lined up
 * across layout passes. After the normal FrameLayout pass, a button that has been dragged is put
 * back at its last dragged bounds. Each pager is then laid out with its top at that button's
 * bottom, so a relayout neither snaps the button back nor leaves the pager overlapping it.
 */
package cn.talnono.question;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ObjectiveCaseFrameLayout extends FrameLayout {

    public ObjectiveCaseFrameLayout(Context context) {
        super(context);
    }

    public ObjectiveCaseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ObjectiveCaseMoveButton) {
                ObjectiveCaseMoveButton moveButton = (ObjectiveCaseMoveButton) getChildAt(i);
                // A lastTop of -1 means the button has never been dragged.
                if (moveButton.getLastTop() != -1) {
                    moveButton.layout(moveButton.getLastLeft(), moveButton.getLastTop(), moveButton.getLastRight(), moveButton.getLastBottom());
                    for (int j = 0; j < getChildCount(); j++) {
                        if (getChildAt(j) instanceof ObjectiveCaseViewPager) {
                            ObjectiveCaseViewPager viewPager = (ObjectiveCaseViewPager) getChildAt(j);
                            viewPager.layout(viewPager.getMleft(), moveButton.getLastBottom(), viewPager.getMright(), viewPager.getMbottom());
                            // The pager's top margin is also set to the button's bottom, so later
                            // layout passes keep its top there. For example, a button dragged to
                            // bottom 420 gives the pager a top margin of 420.
                            ViewGroup.LayoutParams para = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            ((LayoutParams) para).setMargins(0, moveButton.getLastBottom(), 0, 0);
                            viewPager.setLayoutParams(para);
                        }
                    }
                } else {
                    // For a button that was never dragged, the pager's top follows the button's
                    // current bottom and its layout params are left alone.
                    for (int j = 0; j < getChildCount(); j++) {
                        if (getChildAt(j) instanceof ObjectiveCaseViewPager) {
                            ObjectiveCaseViewPager viewPager = (ObjectiveCaseViewPager) getChildAt(j);
                            viewPager.layout(viewPager.getMleft(), moveButton.getBottom(), viewPager.getMright(), viewPager.getMbottom());
                        }
                    }
                }
            }
        }
    }

}
