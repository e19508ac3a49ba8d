/*
 * Declares a click callback receiving the pressed button index and its view.
 */
package cn.talnono.view;

import android.view.View;

/** 提示框的按钮回调 */
public class PromptDialog {
    public interface OnButtonClickListener {
        void onButtonClick(int which, View view);
    }
}
