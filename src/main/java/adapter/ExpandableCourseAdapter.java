/*
 * Feeds an expandable list from a list of group entries. Each group's title is its header, and its
 * nested list supplies the child rows. setData swaps in the caller's list itself and refreshes,
 * and clear replaces it with a new empty list. Child rows use CourseText for the tagged title and
 * the date/time line, so they look the same as rows in the flat live course list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.talnono.domain.BaseMediaCourse;

/** 正式课：每组为一个课程分组，组内为其直播、回放和预告 */
public class ExpandableCourseAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * Starts empty, so all counts are zero before setData. After setData it holds the caller's
     * list by reference, not a copy.
     */
    private List<BaseMediaCourse> groups = new ArrayList<BaseMediaCourse>();

    public ExpandableCourseAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<BaseMediaCourse> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    public void clear() {
        setData(new ArrayList<BaseMediaCourse>());
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int group) {
        // A group whose nested list is empty reports zero children, so expanding it shows nothing.
        return groups.get(group).getList().size();
    }

    @Override
    public BaseMediaCourse getGroup(int group) {
        return groups.get(group);
    }

    @Override
    public BaseMediaCourse getChild(int group, int child) {
        return groups.get(group).getList().get(child);
    }

    @Override
    public long getGroupId(int group) {
        // Ids are simply positions, and hasStableIds returns false, so the list does not rely on
        // them across data changes.
        return group;
    }

    @Override
    public long getChildId(int group, int child) {
        return child;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int group, boolean expanded, View view, ViewGroup parent) {
        // The root of this group layout is itself a TextView, so the view is cast directly without
        // findViewById.
        if (view == null) view = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) view).setText(getGroup(group).getTitle());
        return view;
    }

    @Override
    public View getChildView(int group, int child, boolean last, View view, ViewGroup parent) {
        if (view == null) view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        BaseMediaCourse course = getChild(group, child);
        ((TextView) view.findViewById(android.R.id.text1)).setText(CourseText.title(course));
        ((TextView) view.findViewById(android.R.id.text2)).setText(CourseText.time(course));
        return view;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
        // Every child is reported selectable, which the expandable list requires before child
        // clicks are delivered.
        return true;
    }
}
