/*
 * Pops up a single white “查看解析” item; tapping it closes the popup and asks the hosting activity to
 * show the explanation.
 */
package cn.talnono.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.talnono.R;
import cn.talnono.question.SolutionAct;

/** 试题菜单：查看解析 */
public class QuestionMenuPopup extends PopupWindow {
    public int menuMode;

    public QuestionMenuPopup(final Activity activity, boolean answering, int index, String videocode) {
        super(activity);
        TextView explain = new TextView(activity);
        explain.setText("查看解析");
        // Padding is in pixels, 24 on each side.
        explain.setPadding(24, 24, 24, 24);
        explain.setBackgroundResource(R.color.white);
        explain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity must be a SolutionAct, or the cast below throws ClassCastException
                // on click; dismissing first closes the popup before the explanation appears.
                dismiss();
                ((SolutionAct) activity).showExplain();
            }
        });
        setContentView(explain);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
    }
}
