/*
 * Displays the user's coupons from a list held on the App instance. initViews binds CouponAdapter
 * directly to that shared list. loadCoupons posts the session id and uid; handleResponse then
 * clears and refills the same list and signals the handler, which refreshes the adapter. Because
 * the adapter and the App share one list object, a reload needs no new adapter.
 */
package cn.talnono.pc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponListAct extends BaseActivity implements View.OnClickListener {

    private ListView couponListView;
    private CouponAdapter couponAdapter;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // 我的优惠卷
                case 0:
                    couponAdapter.notifyDataSetChanged();
                    break;
                // 异常提示
                case 1000:
                    showToast(String.valueOf(msg.obj));
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance(this);
        initViews();
        loadCoupons();
    }

    private void initViews() {
        setContentView(R.layout.activity_coupon_list);
        couponListView = (ListView) findViewById(R.id.listView);
        couponAdapter = new CouponAdapter(context,
                R.layout.item_coupon, App.getInstance(context).getCouponList());
        couponListView.setAdapter(couponAdapter);
    }

    @Override
    public void onClick(View view) {
        NBSEventTraceEngine.onClickEventEnter(view, this);
        switch (view.getId()) {
            // Only the title bar button is handled, and it acts like the back key.
            case R.id.title_bar_menu_btn:
                onBackPressed();
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    private void loadCoupons() {
        // 发送普通请求
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("sessionid", App
                .getInstance(context).getSessionid()));
        params.add(new BasicNameValuePair("uid", App.getInstance(context)
                .getUid()));
        // Type 0 is passed, but handleResponse does not look at the type.
        postRequest("http://api2.service.example/Api/mycoupon.ashx", params, 0);
    }

    @Override
    protected void handleResponse(JSONObject jsonObject, int type) {
        super.handleResponse(jsonObject, type);
        JSONArray list = jsonObject.optJSONArray("list");
        // 清空我的优惠劵列表数据
        App.getInstance(context).getCouponList().clear();
        if (list != null && list.length() > 0) {
            // The count is the number of entries in the reply; three coupons set it to 3.
            App.getInstance(context).setCoursecount(list.length());
            for (int i = 0; i < list.length(); i++) {
                App.getInstance(context).getCouponList().add(Coupon.parse(list.optJSONObject(i)));
            }
        } else {
            App.getInstance(context).setCoursecount(0);
        }
        // Sending a message moves the adapter refresh onto the main thread, whichever thread calls
        // handleResponse.
        handler.sendEmptyMessage(0);
    }

    class CouponAdapter extends ArrayAdapter<Coupon> {

        public CouponAdapter(Context context, int resource, List<Coupon> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are looked up once per new row and kept in a holder on the tag; recycled rows
            // reuse them.
            View itemView = convertView;
            CouponViewHolder holder;
            if (itemView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_coupon, null);
                holder = new CouponViewHolder();
                holder.titleView = (TextView) itemView.findViewById(R.id.lbl_name);
                holder.typeView = (TextView) itemView.findViewById(R.id.tvCourseType_item_coupon);
                holder.amountView = (TextView) itemView.findViewById(R.id.lbl_amount);
                holder.validityView = (TextView) itemView.findViewById(R.id.lbl_validity_period);
                itemView.setTag(holder);
            } else {
                holder = (CouponViewHolder) itemView.getTag();
            }
            Coupon coupon = getItem(position);
            // The fixed suffix is removed from the title before display; a title without it is
            // shown unchanged.
            String title = coupon.getTitle().replace("-优惠券", "");
            holder.titleView.setText(title);
            holder.typeView.setText(coupon.getType());
            // The price is turned into text with String.valueOf and placed into the format string
            // from R.string.yuan.
            holder.amountView.setText(String.format(getString(R.string.yuan), String.valueOf(coupon.getPrice())));
            holder.validityView.setText(coupon.getValidtime());
            return itemView;
        }

        class CouponViewHolder {
            TextView titleView;
            TextView typeView;
            TextView amountView;
            TextView validityView;
        }
    }
}
