/*
 * Declares a click callback with three methods that all default to empty bodies, so an implementer
 * overrides just the one it needs.
 */
package cn.talnono.view;

import android.view.View;

/** 选择框的按钮回调：实现 onClick、onButtonClick 或 onDialogClick 之一 */
public class ChoiceListView {
    public interface DialogClickListener {
        default void onClick(int which, View view) {
        }

        default void onButtonClick(int which, View view) {
        }

        default void onDialogClick(int which, View view) {
        }
    }
}
