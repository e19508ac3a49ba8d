/*
 * Lists schedule entries in two-line rows. The default toString text is replaced by the tagged
 * title and the date range from CourseText.
 */
package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import cn.talnono.domain.BaseMediaCourse;

/** 公开课列表：直播、预告和回放，各显示标题和时间 */
public class LiveCourseAdapter extends ArrayAdapter<BaseMediaCourse> {
    public LiveCourseAdapter(Activity activity) {
        // The text1 id tells the base class which view to fill with toString; getView then
        // overwrites it.
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    public void setData(List<BaseMediaCourse> courses) {
        clear();
        // Replaces the whole contents. With the base class's default notify setting, clear and
        // addAll each refresh the list.
        addAll(courses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row and fills text1; both lines are then set
        // again here.
        View view = super.getView(position, convertView, parent);
        BaseMediaCourse course = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(CourseText.title(course));
        ((TextView) view.findViewById(android.R.id.text2)).setText(CourseText.time(course));
        return view;
    }
}
