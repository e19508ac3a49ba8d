/*
 * Shows the options handed in by the caller and turns a tapped one into a purchase order. onCreate
 * sets the title, binds the list and fetches the account balance. The balance reply comes back
 * through handleResponse and is stored on the App instance. A tap calls submitOrder, which posts a
 * one-item order; when errcode is 0 it opens PalyAct for a result, passing the order fields and
 * the chosen item.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.UpdateCourse;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleBackFragment;
import cn.talnono.view.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the upgrade options passed in the "list" extra. Tapping one posts an order and opens
 * the pay screen. A RESULT_OK from there is passed back and closes this screen.
 */
public class ChooseCourseTypeAct extends BaseActivity {
	/**
	 * Base value for request tags. The balance request is tagged requestType + 3, which is 4, and
	 * handleResponse matches the same sum.
	 */
	private final int requestType = 1;

	private ListView courseListView;
	private ArrayList<UpdateCourse> courses;
	private UpdateCourseAdapter courseAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_course_type);
		initViews();
		// The balance request runs on its own; nothing on this screen waits for it.
		loadBalance();
	}

	private void initViews() {
		TitleBackFragment fragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title_act_course_type);
		if (fragment != null) {
			// A missing "type" extra reads as 0 and picks the first title; any other value picks
			// the second. The title bar's action view is hidden either way.
			fragment.setTitleText(getIntent().getIntExtra("type", 0) == 0 ? "升级课程"
					: "增加学时");
			fragment.getActionView().setVisibility(View.GONE);
		}

		// The "list" extra must hold a serializable ArrayList of UpdateCourse. It is read through
		// getExtras without a null check, so the caller has to supply extras.
		courses = (ArrayList<UpdateCourse>) getIntent().getExtras()
				.getSerializable("list");
		courseListView = (ListView) findViewById(R.id.listView_act_course_type);
		courseAdapter = new UpdateCourseAdapter(this, courses);
		courseListView.setAdapter(courseAdapter);
		courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The enter and exit trace calls bracket the handler body, so the toast and the
				// order request fall inside the recorded click.
				NBSEventTraceEngine.onItemClickEnter(view, position, this);
				ToastUtil.makeText(context, "正在生成订单", Toast.LENGTH_SHORT).show();
				// The item comes from the adapter at the tapped position, so it is the same object
				// later sent to the pay screen as "course".
				submitOrder((UpdateCourse) parent.getItemAtPosition(position));
				NBSEventTraceEngine.onItemClickExit();
			}
		});
	}

	/**
	 * Builds the order body from three parts. The session id and uid identify the user, totalprice
	 * equals the single item's price, and "list" is an array holding just that item. In the reply,
	 * errcode 0 leads to PalyAct, any other code shows errmsg, and a transport failure shows the
	 * network error string.
	 */
	private void submitOrder(final UpdateCourse course) {
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest
					.put("sessionid", App.getInstance(context).getSessionid());
			jsonRequest.put("uid", App.getInstance(context).getUid());
			jsonRequest.put("totalprice", course.getPrice());
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("courseid", course.getCourseid());
			jsonObject.put("coursename", course.getCoursename());
			jsonObject.put("typeid", course.getTypeid());
			jsonObject.put("price", course.getPrice());
			jsonArray.put(jsonObject);
			jsonRequest.put("list", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtil.postJson("http://localapi2.service.example/api/buyadded_v2.ashx",
				jsonRequest, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {

						// 解释响应内容
						int errcode = jsonObject.optInt("errcode");
						String errmsg = jsonObject.optString("errmsg");
						if (errcode == 0) {
							Intent i = new Intent(ChooseCourseTypeAct.this,
									PalyAct.class);
							i.putExtra("orderguid",
									jsonObject.optString("orderguid"));
							i.putExtra("orderid",
									jsonObject.optString("orderid"));
							// orderprice is read as a string and then parsed, so a reply of
							// "99.00" becomes 99.0. A missing field gives an empty string, and
							// Double.valueOf throws on it.
							i.putExtra("orderprice",
									Double.valueOf(jsonObject
											.optString("orderprice")));
							i.putExtra("course", course);
							// isSingleBuy is passed as true here.
							i.putExtra("isSingleBuy", true);
							// Request code 0 is used, but onActivityResult does not check the code
							// and reacts only to RESULT_OK.
							startActivityForResult(i, 0);
						} else {
							showToast(errmsg);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast(R.string.network_error);
					}
				});
	}

	/**
	 * Posts the session id and uid as form pairs, tagged as request type 4 so handleResponse can
	 * tell this reply apart.
	 */
	private void loadBalance() {
		// 发送普通请求
		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair("sessionid", App
				.getInstance(context).getSessionid()));
		param.add(new BasicNameValuePair("uid", App.getInstance(context)
				.getUid()));
		postRequest("http://api2.service.example/Api/mybalance.ashx", param, requestType + 3);
	}

	@Override
	protected void handleResponse(JSONObject jsonObj, int type) {
		switch (type) {
		case requestType + 3:
			// optDouble yields NaN when "balance" is missing.
			App.getInstance(context).setBalance(jsonObj.optDouble("balance"));
			// bkgold is taken as text and cut at the first dot, so "120.50" gives "120" and then
			// 120. A missing field gives an empty string, which parseInt rejects.
			App.getInstance(context).setBkgold(Integer.parseInt(jsonObj.optString("bkgold").split("\\.")[0]));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a completed payment closes this screen; a cancelled pay screen leaves the list open
		// for another choice.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
