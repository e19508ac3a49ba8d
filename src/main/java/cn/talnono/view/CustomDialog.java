/*
 * Only a container for the nested button-callback interface.
 */
package cn.talnono.view;

import android.view.View;

/** 提示框（BaseActivity.showAlertDialog）的按钮回调 */
public class CustomDialog {
    public interface DialogButtonListener {
        void onClick(int which, View view);
    }
}
