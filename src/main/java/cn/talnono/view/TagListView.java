/*
 * Shows a two-level video catalogue in which each Chapter is a group. A group's children are its
 * units when chapterType is 1 and its child chapters otherwise. The adapter reads the chapters
 * field live, so setChapters swaps it and refreshes. Rows are plain TextViews, coloured by
 * selection and tagged when free.
 */
package cn.talnono.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.talnono.domain.Chapter;
import cn.talnono.domain.Unit;

/**
 * 视频目录：课件章节（类型 1）下列出课件，考点精讲的节点下列出考点；选中的一项为蓝色，免费的标“免费”。
 */
public class TagListView extends ExpandableListView {
    /**
     * Held by reference, not copied, so changes the caller makes to its list appear after the next
     * notifyDataSetChanged.
     */
    private List<Chapter> chapters = new ArrayList<Chapter>();
    private final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return chapters.size();
        }

        @Override
        public int getChildrenCount(int group) {
            Chapter c = chapters.get(group);
            // Type 1 uses units and every other type uses the child list; a null list counts as no
            // children.
            List<?> children = c.getChapterType() == 1 ? c.getUnits() : c.getChildlist();
            return children == null ? 0 : children.size();
        }

        @Override
        public Object getGroup(int group) {
            return chapters.get(group);
        }

        @Override
        public Object getChild(int group, int child) {
            Chapter c = chapters.get(group);
            // Has no null check; it is only called for indexes below getChildrenCount, which is 0
            // when the list is null.
            return c.getChapterType() == 1 ? c.getUnits().get(child) : c.getChildlist().get(child);
        }

        @Override
        public long getGroupId(int group) {
            // Ids are positions, and hasStableIds false tells the list not to rely on them across
            // changes.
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
            Chapter c = chapters.get(group);
            // Group rows never get the free tag; type 1 shows the title and other types the node
            // name.
            return row(view, parent, android.R.layout.simple_expandable_list_item_1,
                    c.getChapterType() == 1 ? c.getTitle() : c.getNodeName(), c.isSelected(), false);
        }

        @Override
        public View getChildView(int group, int child, boolean last, View view, ViewGroup parent) {
            Object item = getChild(group, child);
            // Units come from type 1 groups and show their title; any other child is a Chapter
            // showing its description.
            if (item instanceof Unit) {
                Unit unit = (Unit) item;
                return row(view, parent, android.R.layout.simple_list_item_1, unit.getTitle(), unit.isSelected(), unit.isFree());
            }
            Chapter kp = (Chapter) item;
            return row(view, parent, android.R.layout.simple_list_item_1, kp.getDesc(), kp.isSelected(), kp.isFree());
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            return true;
        }
    };

    public TagListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    private TextView row(View view, ViewGroup parent, int layout, String text, boolean selected, boolean free) {
        // Reuses the recycled row when one is given; both built-in layouts are a bare TextView,
        // which the cast relies on.
        TextView row = (TextView) (view != null ? view : LayoutInflater.from(getContext()).inflate(layout, parent, false));
        // For example, free with text 第一讲 gives 第一讲（免费）, in blue #3399ff when selected and dark
        // grey #333333 otherwise.
        row.setText(free ? text + "（免费）" : text);
        row.setTextColor(selected ? Color.rgb(0x33, 0x99, 0xff) : Color.rgb(0x33, 0x33, 0x33));
        return row;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
        adapter.notifyDataSetChanged();
    }

    public void expand(int group) {
        expandGroup(group);
    }

    public void collapseAll() {
        // Collapses by index over the current list size.
        for (int i = 0; i < chapters.size(); i++) collapseGroup(i);
    }
}
