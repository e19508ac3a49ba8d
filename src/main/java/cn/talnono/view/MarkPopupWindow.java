/*
 * Wraps a full-width, focusable popup inflated from the mark layout, whose four items share one
 * click listener that tells them apart by view id. Clicks do not close the popup here, so both
 * showing and dismissing are up to the caller.
 */
package cn.talnono.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.talnono.R;

/** 知识点标记菜单：重点、难点、不懂、取消标记，点哪个交给 listener */
public class MarkPopupWindow {
    private final PopupWindow window;

    public MarkPopupWindow(Activity activity, View.OnClickListener listener) {
        window = new PopupWindow(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_mark, null);
        for (int id : new int[]{R.id.title_important, R.id.title_difficulty, R.id.title_no, R.id.title_cancelmark}) {
            view.findViewById(id).setOnClickListener(listener);
        }
        window.setContentView(view);
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
