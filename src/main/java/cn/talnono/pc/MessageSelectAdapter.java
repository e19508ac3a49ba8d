/*
 * Binds messages to rows with a title, a time and an optional checkbox, keeping the checked flags
 * in a boolean array indexed by position. Callers set isEditing and read checkedStates directly.
 * notifyDataSetChanged resizes the array whenever the item count changes, so it has to be called
 * after the list grows or shrinks.
 */
package cn.talnono.pc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import cn.talnono.R;
import cn.talnono.alipush.MessageEntity;

/** 消息列表；编辑时每行有选择框，选中状态按行号存在 checkedStates 中 */
public class MessageSelectAdapter extends ArrayAdapter<MessageEntity> {
    public boolean isEditing;
    public boolean[] checkedStates;

    public MessageSelectAdapter(Context context, int resource, ArrayList<MessageEntity> list) {
        super(context, resource, list);
        checkedStates = new boolean[list.size()];
    }

    @Override
    public void notifyDataSetChanged() {
        // Arrays.copyOf keeps flags by index and pads new slots with false: five flags and a count
        // of seven give two unchecked extras, while a count of three drops the last two.
        if (checkedStates != null && checkedStates.length != getCount()) {
            checkedStates = Arrays.copyOf(checkedStates, getCount());
        }
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_message, parent, false);
        }
        MessageEntity message = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.item_message_title);
        title.setText(message.getMessageTitle());
        // Read messages use the hint colour and unread ones the dark text colour.
        title.setTextColor(getContext().getResources().getColor(message.isRead() ? R.color.text_hint : R.color.text_dark));
        ((TextView) convertView.findViewById(R.id.item_message_time)).setText(message.getCreateTime().replaceAll("/", "-"));
        CheckBox check = (CheckBox) convertView.findViewById(R.id.item_message_check);
        check.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        // The listener is removed first so that setChecked on a recycled row does not fire the
        // previous row's listener and overwrite that row's flag.
        check.setOnCheckedChangeListener(null);
        check.setChecked(checkedStates[position]);
        check.setOnCheckedChangeListener((button, checked) -> checkedStates[position] = checked);
        return convertView;
    }
}
