/*
 * Declares two single-method click callbacks, each receiving which button was pressed and its
 * view.
 */
package cn.talnono.view;

import android.view.View;

/** 提示框（BaseActivity.showDialog）的按钮回调 */
public class CommonDialog {
    public interface DialogButtonListener {
        void onClick(int which, View v);
    }

    public interface OnButtonClickListener {
        void onButtonClick(int which, View view);
    }
}
