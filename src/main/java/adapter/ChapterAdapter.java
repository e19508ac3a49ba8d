/*
 * Holds a chapter's Unit items for a one-line list; each row shows the item's toString text.
 */
package adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import cn.talnono.domain.Unit;

/** 当前章节的课件列表 */
public class ChapterAdapter extends ArrayAdapter<Unit> {
    public ChapterAdapter(Activity activity) {
        super(activity, android.R.layout.simple_list_item_1);
    }
}
