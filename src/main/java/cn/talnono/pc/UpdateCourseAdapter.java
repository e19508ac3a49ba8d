/*
 * Binds upgrade or extra-hour options to rows that reuse the course row layout, with the option
 * name as the title and its formatted price below it.
 */
package cn.talnono.pc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import cn.talnono.R;
import cn.talnono.domain.UpdateCourse;
import util.PriceFormatter;

/** 升级课程或增加学时的选项：名称与价格 */
public class UpdateCourseAdapter extends ArrayAdapter<UpdateCourse> {

    public UpdateCourseAdapter(Context context, ArrayList<UpdateCourse> courses) {
        // Resource 0 goes unused because getView inflates item_my_course itself.
        super(context, 0, courses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_my_course, parent, false);
        }
        // itemType, which shows the course type on the course list, carries the price here,
        // formatted by PriceFormatter inside the yuan string.
        UpdateCourse course = getItem(position);
        ((TextView) convertView.findViewById(R.id.itemTitle)).setText(course.getCoursename());
        ((TextView) convertView.findViewById(R.id.itemType)).setText(getContext().getString(R.string.yuan, PriceFormatter.format(course.getPrice())));
        return convertView;
    }
}
