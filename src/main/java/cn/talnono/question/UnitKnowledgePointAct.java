/*
 * Browses ebook knowledge nodes fetched from the server one level at a time. Each request sends
 * the session, the uid and the intent's ebookunitid. When havenode is "yes", the response replaces
 * the node list, and the handler refreshes the list and title. When havenode is "no" and content
 * is present, UnitEbookAct opens with the formatted content. Tapping a node writes its id and
 * title into this activity's own intent and reloads, so the same screen drills down and later
 * title lookups read that intent.
 */
package cn.talnono.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Node;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleBackFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: UnitKnowledgePointAct
 */
public class UnitKnowledgePointAct extends BaseActivity implements View.OnClickListener {

	private ListView listView;

	/**
	 * Backing list of the adapter; it is cleared and refilled in place, so the adapter only needs
	 * notifyDataSetChanged.
	 */
	protected List<Node> nodes = new ArrayList<Node>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
		loadNodes(getIntent());
	}

	protected void initViews() {
		setContentView(R.layout.activity_unit_knowledge);
		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list_exam);
		adapter = new NodeAdapter(context, R.layout.item_select_unit, nodes);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				Node node = (Node) parent.getItemAtPosition(position);
				// Mutates the activity's own intent rather than a copy, so the handler and
				// gotoContent later read the tapped node's title.
				Intent intent = getIntent();
				intent.putExtra("ebookunitid", node.getEbookid());
				intent.putExtra("title", node.getEbooktitle());
				loadNodes(intent);
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
			case R.id.title_bar_menu_btn:
				onBackPressed();
				break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private void loadNodes(Intent intent) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getUserInfo(context).getSessionid());
		params.put("uid", App.getUserInfo(context).getUid());
		params.put("ebookunitid", intent.getStringExtra("ebookunitid"));
		HttpUtil.request("https://api.exam-app.example/app/getebooknode.ashx", params,
				new Response.Listener() {
					@Override
					public void onResponse(Object response) {
						parseResponse((String) response);
					}

					public void parseResponse(String response) {
						try {
							JSONObject object = NBSJSONObjectInstrumentation.init(response);
							int errcode = object.optInt("errcode");
							String contentValue;
							JSONArray nodelist;
							// A non-zero errcode is ignored, and the current list stays on screen.
							if (errcode == 0) {
								if (object.has("havenode")
										&& "yes".equals(object
										.optString("havenode"))) {
									nodelist = object.optJSONArray("nodelist");
									// A missing or empty nodelist keeps the old nodes, but the
									// handler message still refreshes the title.
									if (nodelist != null && nodelist.length() > 0) {
										nodes.clear();
										for (int i = 0; i < nodelist.length(); i++) {
											// Entries whose ebooktitle equals this marker are
											// skipped, so the list can be shorter than nodelist.
											if (!"【NULL】"
													.equals(nodelist
															.optJSONObject(i)
															.optString(
																	"ebooktitle"))) {
												nodes.add(Node.parse(nodelist
														.optJSONObject(i)));
											}
										}
									}
									handler.sendEmptyMessage(0);
								} else if (object.has("content")
										&& "no".equals(object
										.optString("havenode"))) {
									contentValue = object.optString("content");
									gotoContent(contentValue);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});
	}

	private void gotoContent(String contentValue) {
		Intent intent = new Intent(context, UnitEbookAct.class);
		intent.putExtra("title", getIntent().getStringExtra("title"));
		intent.putExtra("content", formatText(contentValue));
		startActivity(intent);
	}

	/**
	 * Turns each "[br]" into a newline and strips paragraph tags, e.g. "<p>a[br]b</p>" becomes
	 * "a\nb"; null or empty input is returned unchanged.
	 */
	private String formatText(String contentValue) {
		if (contentValue != null && !"".equals(contentValue)) {
			contentValue = contentValue.replace("[br]", "\n");
			contentValue = contentValue.replace("</p>", "");
			contentValue = contentValue.replace("<p>", "");
		}
		return contentValue;
	}

	private NodeAdapter adapter;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					adapter.notifyDataSetChanged();
					// The title is updated only when the intent carries one, which on the first
					// load depends on the launching screen.
					if (getIntent().getStringExtra("title") != null) {
						TitleBackFragment fragment = (TitleBackFragment) getSupportFragmentManager()
								.findFragmentById(R.id.fragment_title);
						if (fragment != null)
							fragment.setTitleText(getIntent().getStringExtra(
									"title"));
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Renders each node's ebooktitle into the item layout's itemTitle view, reusing recycled rows
	 * through a ViewHolder stored in the view tag.
	 */
	public class NodeAdapter extends ArrayAdapter<Node> {

		int layoutRes;

		public NodeAdapter(Context context, int resource, List<Node> objects) {
			super(context, resource, objects);
			layoutRes = resource;
		}

		class ViewHolder {
			TextView title;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Node node = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						layoutRes, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.itemTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(node.getEbooktitle());

			return convertView;
		}
	}

}
