/*
 * Shows a list of Chapter items in a white, full-width popup, where each row's first line is the
 * node name and its second the description. setChapters swaps the rows, and setOnItemClickListener
 * passes list clicks to the caller; the clicked position matches the order of the list that was
 * given.
 */
package cn.talnono.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import cn.talnono.domain.Chapter;

/** 下拉选择章节或期课：每项为一个 Chapter，显示名称和说明 */
public class ChapterPopup extends PopupWindow {
    private final ListView listView;
    private final ArrayAdapter<Chapter> adapter;

    public ChapterPopup(Activity activity) {
        // The ListView passed to the popup becomes its content view and is fetched back below; the
        // true argument makes the popup focusable.
        super(new ListView(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        listView = (ListView) getContentView();
        adapter = new ArrayAdapter<Chapter>(activity, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super binds text1 from toString, then both lines are overwritten from the item.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getNodeName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getDesc());
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setChapters(List<Chapter> chapters) {
        // clear followed by addAll replaces the rows rather than appending, so each call shows
        // exactly the given list.
        adapter.clear();
        adapter.addAll(chapters);
    }
}
