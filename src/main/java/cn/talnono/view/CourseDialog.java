/*
 * Shows a system list dialog of the two practice modes and reports the tapped index to an optional
 * listener.
 */
package cn.talnono.view;

import android.app.AlertDialog;
import android.content.Context;

/** 选择刷题方式：0 随机，1 顺序 */
public class CourseDialog {
    public static final String[] MODES = {"随机练习", "顺序练习"};
    private final Context context;
    private OnPositionSelectListener listener;

    public interface OnPositionSelectListener {
        void onPositionSelected(int position);
    }

    public CourseDialog(Context context) {
        this.context = context;
    }

    public void setOnPositionSelectListener(OnPositionSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Uses the platform AlertDialog, not the class of the same name in this package. which is
        // the MODES index, 0 for random and 1 for in order; with a null listener a tap just closes
        // the dialog.
        new AlertDialog.Builder(context).setTitle("请选择刷题方式").setItems(MODES, (dialog, which) -> {
            if (listener != null) listener.onPositionSelected(which);
        }).show();
    }
}
