/*
 * Lists knowledge nodes in a layout the caller chooses, with the node name on one line and a count
 * of sections and test points on the other.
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
import cn.talnono.domain.Knowledge;

/** 知识点单元列表：标题、节数和考点数 */
public class UnitAdapter extends ArrayAdapter<Knowledge> {
    private final int layoutRes;

    public UnitAdapter(Context context, int layoutRes, List<Knowledge> units) {
        super(context, layoutRes, units);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given. The layout must hold the itemTitle and
        // item_detail views.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }
        // The detail line joins the two counts: a child count of 3 and a kpcount of 12 read 3节
        // 12个考点.
        Knowledge unit = getItem(position);
        ((TextView) convertView.findViewById(R.id.itemTitle)).setText(unit.getNodeName());
        ((TextView) convertView.findViewById(R.id.item_detail)).setText(unit.getChlidcount() + "节 " + unit.getKpcount() + "个考点");
        return convertView;
    }
}
