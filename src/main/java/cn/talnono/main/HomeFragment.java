/*
 * Adds to the practice home page a dark background in night mode and a record of the chosen
 * practice mode's name.
 */
package cn.talnono.main;

import android.os.Bundle;
import android.view.View;

import cn.talnono.R;
import cn.talnono.view.CourseDialog;

/** 首页标签：刷题主页；夜间模式时换深色底 */
public class HomeFragment extends BrushHomeFragment {
    /** 试卷类型名（随机练习/顺序练习），报告页显示 */
    public static String unitTypeName;
    /** 夜间模式 */
    public static boolean nightMode;
    public View.OnClickListener rightClickListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (nightMode) view.setBackgroundResource(R.color.title_bg_night);
    }

    @Override
    public void onPositionSelected(int position) {
        // The same position indexes CourseDialog.MODES, and the name is stored before super runs.
        unitTypeName = CourseDialog.MODES[position];
        super.onPositionSelected(position);
    }
}
