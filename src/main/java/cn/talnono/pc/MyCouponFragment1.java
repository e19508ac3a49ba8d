/*
 * Lists the current session's unexpired coupons. onCreate builds the view and sends one request
 * with isexpired "0", and onResponse refills the coupon list held by App. onResponse then switches
 * between the list and the lbl_Coupons label and posts message 0 so the handler refreshes the
 * adapter. The adapter sits directly on App's shared coupon list, so the clearing and adding in
 * onResponse is what changes the rows. initView must run before the request, because onResponse
 * uses listView and the handler uses adapter.
 */
package cn.talnono.pc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Coupon;
import cn.talnono.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCouponFragment1 extends BaseActivity implements
		View.OnClickListener {
	private CouponAdapter adapter;
	/**
	 * Built without a Looper argument, so it is bound to the thread that creates the activity.
	 * Message 0 makes the adapter re-read its list, and what 1000 shows msg.obj as a toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				showToast(String.valueOf(msg.obj));
				break;
			case 0:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initView();
		// Must follow initView, since the response path touches listView and adapter, which
		// initView assigns.
		loadCoupons();
	}

	private ListView listView;

	private void initView() {
		setContentView(R.layout.activity_coupon_list);
		listView = (ListView) findViewById(R.id.listView);
		// ArrayAdapter keeps the passed list as its backing list, so entries that onResponse adds
		// to App's coupon list appear after notifyDataSetChanged.
		adapter = new CouponAdapter(context, R.layout.item_coupon,
				App.getInstance(context).getCouponList());
		
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// The trace enter and exit calls bracket the handler body; the only id acted on is the
		// title bar menu button, which goes back.
		NBSEventTraceEngine.onClickEventEnter(v, this);
		
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private void loadCoupons() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getInstance(context).getSessionid());
		params.put("uid", App.getInstance(context).getUid());
		params.put("isexpired", "0");
		// Flag 0 comes back as onResponse's flag; this screen makes only this request, so the flag
		// is not checked.
		requestData("https://api2.talnono.cn/Api/mycoupon.ashx", params, 0);
	}

	@Override
	protected void onResponse(JSONObject json, int flag) {
		super.onResponse(json, flag);
		JSONArray list = json.optJSONArray("list");
		// Cleared before parsing, so a response with no list or an empty one leaves nothing shown
		// and sets the count to 0.
		App.getInstance(context).getCouponList().clear();
		if (list != null && list.length() > 0) {
			// Stores the number of returned entries under the setCoursecount name; for example, a
			// list of 3 entries stores 3.
			App.getInstance(context).setCoursecount(list.length());
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.optJSONObject(i);
				App.getInstance(context).getCouponList()
						.add(Coupon.parse(obj));
			}
			findViewById(R.id.lbl_Coupons).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			App.getInstance(context).setCoursecount(0);
			findViewById(R.id.lbl_Coupons).setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		// The refresh goes through the handler message rather than calling the adapter directly
		// here.
		mHandler.sendEmptyMessage(0);
	}

	class CouponAdapter extends ArrayAdapter<Coupon> {
		public CouponAdapter(Context context, int textViewResourceId,
				List<Coupon> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row only when no recycled view is offered; a recycled row reuses the
			// ViewHolder kept in its tag, which skips the findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_coupon, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.lbl_name);
				holder.typeView = (TextView) convertView
						.findViewById(R.id.tvCourseType_item_coupon);
				holder.amountView = (TextView) convertView
						.findViewById(R.id.lbl_amount);
				holder.validityView = (TextView) convertView
						.findViewById(R.id.lbl_validity_period);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Coupon item = getItem(position);
			String title = item.getTitle();
			// Removes every occurrence of "-优惠券" from the title, so "X-优惠券" shows as "X"; titles
			// without it are shown unchanged.
			title = title.replace("-优惠券", "");
			holder.titleView.setText(title);
			holder.typeView.setText(item.getType());
			// The price is passed through String.valueOf into the R.string.yuan format, so a price
			// of 50 fills the pattern's placeholder with "50".
			holder.amountView.setText(String.format(getString(R.string.yuan),
					String.valueOf(item.getPrice())));
			holder.validityView.setText(item.getValidtime());
			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			TextView typeView;
			TextView amountView;
			TextView validityView;
		}
	}

}
