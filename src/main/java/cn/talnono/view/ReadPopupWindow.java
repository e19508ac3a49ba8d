/*
 * Builds a reading-settings popup with a night checkbox and three size buttons. Each control saves
 * its choice to the default SharedPreferences, applies it straight to the activity's text views,
 * then forwards the click to the caller's listener. The static apply methods are public, so a
 * screen can reapply the saved values on its own. They need the activity layout to contain main,
 * knowledintro and content, the last two being TextViews.
 */
package cn.talnono.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.talnono.R;

/** 阅读设置：夜间模式（isnight）和字号（textSize），存入默认设置并用到知识点内容上，再交给 listener */
public class ReadPopupWindow {
    private final PopupWindow window;

    public ReadPopupWindow(final Activity activity, final View.OnClickListener listener) {
        window = new PopupWindow(activity);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_read, null);
        CheckBox night = (CheckBox) view.findViewById(R.id.read_night);
        // Starts from the saved value, false when nothing has been stored yet.
        night.setChecked(prefs.getBoolean("isnight", false));
        night.setOnClickListener(v -> {
            boolean checked = ((CheckBox) v).isChecked();
            // commit writes synchronously, so the value is stored before the listener runs.
            prefs.edit().putBoolean("isnight", checked).commit();
            // A null background means an unchecked box gives the plain white day look.
            applyNightMode(checked, activity, null);
            // listener is called without a null check, so it must be supplied.
            listener.onClick(v);
        });
        // Parallel arrays: small, medium and large map to 14, 16 and 20, which setTextSize reads
        // as sp.
        int[] ids = {R.id.read_small, R.id.read_medium, R.id.read_large}, sizes = {14, 16, 20};
        for (int i = 0; i < ids.length; i++) {
            // Copied to a final local so that each lambda keeps its own size, since the loop index
            // cannot be captured.
            final int size = sizes[i];
            view.findViewById(ids[i]).setOnClickListener(v -> {
                prefs.edit().putInt("textSize", size).commit();
                applyTextSize(activity, size);
                listener.onClick(v);
            });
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

    /** 夜间为深色底浅色字；日间用 background（为 null 时白底） */
    public static void applyNightMode(boolean night, Activity activity, Drawable background) {
        // Night always uses the night colour. In day mode a given background is kept, otherwise
        // white is used: night false with a drawable keeps that drawable and only sets dark text.
        if (night || background == null) {
            background = new ColorDrawable(activity.getResources().getColor(night ? R.color.title_bg_night : R.color.white));
        }
        activity.findViewById(R.id.main).setBackground(background);
        int color = activity.getResources().getColor(night ? R.color.text_night : R.color.text_dark);
        ((TextView) activity.findViewById(R.id.knowledintro)).setTextColor(color);
        ((TextView) activity.findViewById(R.id.content)).setTextColor(color);
    }

    public static void applyTextSize(Activity activity, int size) {
        ((TextView) activity.findViewById(R.id.knowledintro)).setTextSize(size);
        ((TextView) activity.findViewById(R.id.content)).setTextSize(size);
    }
}
