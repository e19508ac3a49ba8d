/*
 * Shows a title-less dialog whose only content is a padded text view with the swipe, explanation
 * and answer-card instructions; tapping the text dismisses it.
 */
package cn.talnono.question;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/** 第一次做题时的操作引导，点击关闭 */
public class GuideDialog extends Dialog {
    public GuideDialog(Activity activity) {
        super(activity);
        // This must run before setContentView below, because a window feature cannot be requested
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView text = new TextView(activity);
        text.setText("左右滑动切换试题，点“解析”查看答案与解析，点“答题卡”查看作答情况并交卷。\n\n知道了");
        text.setPadding(48, 48, 48, 48);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(text);
    }
}
