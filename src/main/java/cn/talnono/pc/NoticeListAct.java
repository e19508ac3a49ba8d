/*
 * Lists the current user's notices. initViews sets the layout, binds an adapter to the shared
 * notices list, installs the item click handler and requests the message list. onJsonResponse
 * appends one Notice for each entry in the "data" array and toggles between the list and the
 * empty-state text. Tapping an item marks it read locally and opens NoticeAct. On return, the list
 * is redrawn so that item's title is no longer bold.
 */
package cn.talnono.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Notice;
import cn.talnono.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeListAct extends BaseActivity {
	/**
	 * The adapter is built on this same list instance, so adding to it and then calling
	 * notifyDataSetChanged is enough to show new rows.
	 */
	private List<Notice> notices = new ArrayList<Notice>();
	private ListView listView;
	private TextView emptyView;
	private NoticeAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		handleIntent(getIntent());
		initViews();
	}

	private void handleIntent(Intent intent) {
	}

	private void initViews() {
		setContentView(R.layout.activity_notice_list);
		emptyView = (TextView) findViewById(R.id.no_message);
		listView = (ListView) findViewById(R.id.list_notice);
		adapter = new NoticeAdapter(context, R.layout.item_notice, notices);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				// set as read
				Notice n = (Notice) parent.getAdapter().getItem(position);
				// Changes only the local object; the redraw in onActivityResult is what makes the
				// title stop being bold.
				n.setIfread("1");
				startActivityForResult(new Intent(context, NoticeAct.class).putExtra(
						"notice", n), 0);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
		// request data
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", App.getAccount(context).getUid());
		sendRequest("http://203.0.113.10:8080/app/message/userMsgList", params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Redraws for any result code, so the ifread change made before opening the notice becomes
		// visible.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestCode) {
		super.onJsonResponse(response, requestCode);
		JSONArray list = response.optJSONArray("data");
		// A missing or non-array "data" field counts as zero entries and shows the empty view.
		int len = list == null ? 0 : list.length();
		if (len == 0) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Entries are appended to whatever the list already holds; existing rows are not
			// replaced.
			for (int i = 0; i < len; i++) {
				Notice n = new Notice();
				n.setId(list.optJSONObject(i).optString("mid"));
				n.setTitle(list.optJSONObject(i).optString("title"));
				n.setIfread(list.optJSONObject(i).optString("ifread"));
				notices.add(n);
			}
			adapter.notifyDataSetChanged();
		}
	}

	public class NoticeAdapter extends ArrayAdapter<Notice> {
		int layoutId;

		public NoticeAdapter(Context context, int resource,
				List<Notice> objects) {
			super(context, resource, objects);
			layoutId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflated rows keep their title view in a tag, so recycled rows skip findViewById.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						layoutId, null);
				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.itemTitle);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Notice notice = getItem(position);
			viewHolder.titleView.setText(notice.getTitle());
			// Only an ifread value of "0" gives a bold title; any other value, including an empty
			// string, is drawn regular.
			if ("0".equals(notice.getIfread())) {
				viewHolder.titleView.getPaint().setFakeBoldText(true);
			} else {
				viewHolder.titleView.getPaint().setFakeBoldText(false);
			}
			return convertView;
		}

		class ViewHolder {
			TextView titleView;
		}
	}
}
