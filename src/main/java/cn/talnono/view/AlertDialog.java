/*
 * Declares a click callback whose two methods both default to empty bodies, so an implementer
 * overrides only the one it needs.
 */
package cn.talnono.view;

import android.view.View;

/** 提示框的按钮回调：实现 onClick 或 onButtonClick 之一，提示框两个都调用 */
public class AlertDialog {
    public interface DialogButtonListener {
        default void onClick(int which, View view) {
        }

        default void onButtonClick(int which, View view) {
        }
    }
}
