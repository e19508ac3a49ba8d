/*
 * Shows units in a layout the caller chooses, with a title and an accuracy line. The layout must
 * contain the itemTitle and item_detail views.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import cn.talnono.R;
import cn.talnono.domain.Unit;

/** 单元列表：标题和正确率；报告页（report 为 true）只显示标题 */
public class ItemListAdapter extends ArrayAdapter<Unit> {
    private final int layoutRes;
    private final boolean report;

    public ItemListAdapter(Context context, int layoutRes, List<Unit> units) {
        // Defaults to non-report mode, so the accuracy line is shown.
        this(context, layoutRes, units, false);
    }

    public ItemListAdapter(Context context, int layoutRes, List<Unit> units, boolean report) {
        super(context, layoutRes, units);
        this.layoutRes = layoutRes;
        this.report = report;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }
        Unit unit = getItem(position);
        ((TextView) convertView.findViewById(R.id.itemTitle)).setText(unit.getTitle());
        TextView detail = (TextView) convertView.findViewById(R.id.item_detail);
        // The text is set even when the line is hidden. An accuracy of 85 reads 正确率85%.
        detail.setVisibility(report ? View.GONE : View.VISIBLE);
        detail.setText("正确率" + unit.getAccuracy() + "%");
        return convertView;
    }
}
