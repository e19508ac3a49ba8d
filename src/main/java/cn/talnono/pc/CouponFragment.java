/*
 * Shows the user's coupons in a list, loaded once when the view is built. The isexpired argument
 * set by newInstance picks which set the server returns and whether the link to the invalid-coupon
 * screen appears. onCreateView sends the request through loadData, and onPaperLoaded refills the
 * shared coupons list and tells the adapter to redraw.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Coupon;
import cn.talnono.question.BaseQuestionFragment;

/** 优惠券列表：newInstance() 为可用的（其下可查看无效的），newInstance(1) 为无效的（已用或过期） */
public class CouponFragment extends BaseQuestionFragment {
    /**
     * Backing list of the adapter; onPaperLoaded changes it in place, so the adapter keeps seeing
     * the same object.
     */
    private final List<Coupon> coupons = new ArrayList<Coupon>();
    private ArrayAdapter<Coupon> adapter;

    public static CouponFragment newInstance() {
        return newInstance(0);
    }

    /**
     * expired is 0 for usable coupons and any other value for the invalid set; onCreateView reads
     * it from the arguments, so the fragment must come from one of these factories.
     */
    public static CouponFragment newInstance(int expired) {
        CouponFragment fragment = new CouponFragment();
        Bundle args = new Bundle();
        args.putInt("isexpired", expired);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.listView_fragment_list);
        list.setEmptyView(view.findViewById(R.id.tvEmpty_fragment_list));
        ((TextView) view.findViewById(R.id.tvEmpty_fragment_list)).setText("暂无优惠券");
        // Resource 0 goes unused because getView below builds each row itself, reusing convertView
        // when the list recycles one.
        adapter = new ArrayAdapter<Coupon>(context, 0, coupons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon, parent, false);
                }
                // The title loses its "-优惠券" suffix, and the price is filled into the yuan string
                // resource.
                Coupon coupon = getItem(position);
                ((TextView) convertView.findViewById(R.id.lbl_name)).setText(coupon.getTitle().replace("-优惠券", ""));
                ((TextView) convertView.findViewById(R.id.tvCourseType_item_coupon)).setText(coupon.getType());
                ((TextView) convertView.findViewById(R.id.lbl_amount)).setText(getString(R.string.yuan, String.valueOf(coupon.getPrice())));
                ((TextView) convertView.findViewById(R.id.lbl_validity_period)).setText(coupon.getValidtime());
                return convertView;
            }
        };
        list.setAdapter(adapter);
        int expired = getArguments().getInt("isexpired");
        View invalid = view.findViewById(R.id.tvMore_fragment_list);
        // The link to InvalidCouponAct appears only when expired is 0; newInstance(1), for
        // example, hides it.
        invalid.setVisibility(expired == 0 ? View.VISIBLE : View.GONE);
        invalid.setOnClickListener(v -> startActivity(new Intent(context, InvalidCouponAct.class)));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getInstance(context).getSessionid());
        params.put("uid", App.getInstance(context).getUid());
        // The same flag goes to the server as text, for example "0" from newInstance().
        params.put("isexpired", String.valueOf(expired));
        loadData("http://api2.talnono.cn/Api/mycoupon.ashx", params, 0);
        return view;
    }

    @Override
    protected void onPaperLoaded(JSONObject json, int reqCode) {
        // Clearing first makes a repeated load replace the list rather than append to it; a
        // response without a list array leaves it empty, and the empty view then shows.
        coupons.clear();
        JSONArray list = json.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            coupons.add(Coupon.parse(list.optJSONObject(i)));
        }
        adapter.notifyDataSetChanged();
    }
}
