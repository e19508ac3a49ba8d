/*
 * Binds Vip items to rows of a caller-chosen layout, writing each course name into that layout's
 * itemTitle view.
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
import cn.talnono.domain.Vip;

/** 课程列表：每行显示课程名称 */
public class CourseListAdapter extends ArrayAdapter<Vip> {
    /**
     * getView inflates rows from this layout, so the layout passed in must contain itemTitle.
     */
    private final int resource;

    public CourseListAdapter(Context context, int resource, ArrayList<Vip> list) {
        super(context, resource, list);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only its title is rewritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.itemTitle)).setText(getItem(position).getCoursename());
        return convertView;
    }
}
