/*
 * Shows a paged list that depends on the int extra "rebate" (0 to 3), and for type 3 lets the user
 * pick a payee to return to the caller. onCreate sets the title and empty text, builds a
 * pull-to-refresh list over rebateList and loads page 1. onRefresh and onLoadMore change pageIndex
 * and reload, and handleResponse parses each page into rows, stops the list's indicators and
 * enables load-more while pages remain. Types 2 and 3 share one request and response code, and
 * type 3 keeps only distinct payees. RebateAdapter renders each row according to rebateType.
 */
package cn.talnono.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Rebate;
import cn.talnono.view.xlist.XListView;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 返利详情界面，按类型显示不同的标题、文案和列表内容
 */
public class RebateDetail extends BaseActivity implements XListView.OnXListViewListener {

    /**
     * rebateType 0--返利明细，1--邀请明细，2--提现记录，3--选择收款人
     */
    private int rebateType;
    private XListView listView;

    private RebateAdapter adapter;
    private ArrayList<Rebate> rebateList;
    /**
     * One-based page number sent with each request; the response handler reads it to decide
     * whether to clear the list and whether more pages remain.
     */
    private int pageIndex = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rebate_detail);
        // Defaults to 0 when the extra is absent; type 0 leaves the title and empty text
        // unchanged.
        rebateType = getIntent().getIntExtra("rebate",0);
        if (rebateType == 1) {
            ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitle("邀请明细");
            ((TextView) findViewById(R.id.rebatedetail_none)).setText("暂无邀请明细");
        } else if (rebateType == 2) {
            ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitle("提现记录");
            ((TextView) findViewById(R.id.rebatedetail_none)).setText("暂无提现记录");
        }else if (rebateType == 3) {
            ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitle("选择收款人");
            ((TextView) findViewById(R.id.rebatedetail_none)).setText("暂无历史收款人");
        }

        rebateList = new ArrayList<Rebate>();
        listView = (XListView) findViewById(R.id.rebatedetail_listview);
        adapter = new RebateAdapter(this, rebateList);
        listView.setAdapter(adapter);
        // Load-more stays off until a response reports more pages than the current one.
        listView.setPullLoadEnable(false);//默认关闭
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        loadRebates();
        // Only the payee picker reacts to row taps.
        if(rebateType==3){
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    NBSEventTraceEngine.onItemClickEnter(view, position, this);
                    Intent intent = new Intent();
                    intent.putExtra("name",((Rebate)listView.getAdapter().getItem(position)).getRealName());
                    intent.putExtra("bankcardnumber",((Rebate)listView.getAdapter().getItem(position)).getRealcardnumber());
                    intent.putExtra("bankAddress",((Rebate)listView.getAdapter().getItem(position)).getBankaddress());
                    // Returns the name, card number and bank address with result code 5, then
                    // closes this screen.
                    setResult(5,intent);
                    finish();
                    NBSEventTraceEngine.onItemClickExit();
                }
            });
        }
    }

    private void loadRebates() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(this).getSessionid());
        params.put("uid", App.getUser(this).getUid());
        // Requests ten rows per page.
        params.put("pagesize", "10");
        params.put("pageindex", String.valueOf(pageIndex));
        // Types 2 and 3 both use response code 2; any other type sends no request.
        if (rebateType == 0) {
            sendRequest("http://api2.learning.example/Api/fanli/fanliresult.ashx", params, 0);
        } else if (rebateType == 1) {
            sendRequest("http://api2.learning.example/Api/fanli/recommendresult.ashx", params, 1);
        } else if(rebateType == 2 || rebateType == 3){
            sendRequest("http://api2.learning.example/Api/fanli/tixianresult.ashx",params,2);
        }
    }


    @Override
    public void onRefresh() {
        // Clears and redraws before requesting, so old rows do not stay on screen while page 1
        // loads.
        pageIndex = 1;
        rebateList.clear();
        adapter.notifyDataSetChanged();
        loadRebates();
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request so the response handler sees the page it asked for.
        pageIndex++;
        loadRebates();
    }

    @Override
    protected void handleResponse(JSONObject data, int what) {
        // Every response code reads list and pagecount before branching.
        JSONArray list = data.optJSONArray("list");
        int pageCount = Integer
                .parseInt(data.optString("pagecount"));
        switch (what) {
            case 0: {// 获取返利
                if (list.length() != 0) {
                    // Page 1 replaces whatever rows exist; an empty list adds nothing and keeps
                    // the current rows.
                    if (pageIndex == 1) {
                        rebateList.clear();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject object = list.optJSONObject(i);
                        Rebate rebate = new Rebate();
                        rebate.setAmount(object.optString("amount"));
                        rebate.setEvents(object.optString("events"));
                        rebate.setAddtime(object.optString("addtime") + "日");
                        rebateList.add(rebate);
                    }
                }
                this.stopRefreshing();
                adapter.notifyDataSetChanged();
                // Load-more stays on only while pages remain: a pagecount of 3 enables it on page
                // 1 and disables it on page 3.
                listView.setPullLoadEnable(pageCount > pageIndex);
                // Rows make the list visible and hide the empty text; visibility is switched only
                // in this direction.
                if (!rebateList.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.rebatedetail_none).setVisibility(View.GONE);
                }
            }
            break;
            case 1: {// 获取邀请
                if (list.length() != 0) {
                    if (pageIndex == 1) {
                        rebateList.clear();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject object = list.optJSONObject(i);
                        Rebate rebate = new Rebate();
                        rebate.setRecommenduser(object
                                .optString("recommenduser"));
                        rebate.setAddtime(object.optString("addtime") + "日");
                        rebateList.add(rebate);
                    }
                }
                this.stopRefreshing();
                adapter.notifyDataSetChanged();
                listView.setPullLoadEnable(pageCount > pageIndex);
                if (!rebateList.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.rebatedetail_none).setVisibility(View.GONE);
                }
            }
            break;
            case 2:{// 获取提现
                if (list.length() != 0) {
                    // The buffers are allocated only for type 3, the only type that uses them
                    // below.
                    StringBuffer payeeNames = null ;
                    StringBuffer payees= null;
                    if (pageIndex == 1) {
                        rebateList.clear();
                    }

                    if(rebateType==3){
                        payeeNames = new StringBuffer();
                        payees = new StringBuffer();
                    }
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject object = list.optJSONObject(i);
                        Rebate rebate = new Rebate();
                        rebate.setExchangeamount(object.optString("exchangeamount"));
                        rebate.setAddtime(object.optString("addtime"));
                        rebate.setExchangetype(object
                                .optString("exchangetype"));
                        rebate.setBankname(object.optString("bankname"));
                        rebate.setBankaddress(object.optString("bankaddress"));
                        rebate.setBankcardnumber(object.optString("bankcardnumber"));
                        rebate.setTruename(object.optString("truename"));
                        rebate.setState(object.optString("state"));
                        rebate.setRemark(object.optString("remark"));
                        if(rebateType==3){
                            // payees holds "name|card" entries joined by commas, and wrapping both
                            // sides in commas matches whole entries only. For example,
                            // "A|111,B|222" becomes ",A|111,B|222,", so another A|111 is skipped
                            // while A|1111 is kept. The first row takes the else branch because
                            // the buffers are still empty. The buffers are local, so duplicates
                            // are removed within one response only.
                            if(!TextUtils.isEmpty(payeeNames) && !TextUtils.isEmpty(payees)){
                                if(!("," + payees + ",").contains("," + rebate.getRealName() + "|" + rebate.getRealcardnumber() + ",")){
                                    payeeNames.append("," + rebate.getRealName());
                                    payees.append("," + rebate.getRealName() + "|" + rebate.getRealcardnumber());
                                    rebateList.add(rebate);
                                }
                            }else{
                                payeeNames.append(rebate.getRealName());
                                payees.append(rebate.getRealName() + "|" + rebate.getRealcardnumber());
                                rebateList.add(rebate);
                            }
                        }else{
                            rebateList.add(rebate);
                        }

                    }
                }
                this.stopRefreshing();
                adapter.notifyDataSetChanged();
                // Type 3 never enables load-more, so the picker shows only the first page.
                if(rebateType == 2){
                    listView.setPullLoadEnable(pageCount > pageIndex);
                }
                if (!rebateList.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.rebatedetail_none).setVisibility(View.GONE);
                    // The history label appears only in the picker, and only once it has rows.
                    if(rebateType == 3){
                        ((TextView) findViewById(R.id.rebatedetail_history_text)).setVisibility(View.VISIBLE);
                    }
                }
            }
            break;
        }

    }

    private void stopRefreshing() {
        // Both indicators are stopped because the response may answer either a refresh or a
        // load-more.
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    /**
     * Wraps rebateList itself, so changes to that list appear after notifyDataSetChanged.
     */
    public class RebateAdapter extends ArrayAdapter<Rebate> {

        public RebateAdapter(Context context, List<Rebate> objects) {
            // Resource id 0 is never inflated because getView builds every row itself.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: the holder built on first inflation is stored as the view tag and
            // reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.listview_rebatedetail_item, null);
                holder.eventsText = (TextView) convertView
                        .findViewById(R.id.rebatedetail_item_events);
                holder.amountText = (TextView) convertView
                        .findViewById(R.id.rebatedetail_item_amount);
                holder.addtimeText = (TextView) convertView
                        .findViewById(R.id.rebatedetail_item_addtime);
                holder.stateText = (TextView) convertView.findViewById(R.id.rebatedetail_item_state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 显示数据
            Rebate rebate = getItem(position);
            // The amount and state views are only ever made visible, never hidden; rebateType is
            // fixed for the screen, so every row takes the same branch.
            if (rebateType == 0) {// 返利
                holder.eventsText.setText(rebate.getEvents());
                holder.amountText.setText("￥ " + rebate.getAmount());
                holder.amountText.setVisibility(View.VISIBLE);
                holder.addtimeText.setText(rebate.getAddtime());
            } else if (rebateType == 1) {// 邀请
                holder.eventsText.setText("邀请" + rebate.getRecommenduser()
                        + "注册成功");
                holder.addtimeText.setText(rebate.getAddtime());
            } else if (rebateType == 2) {// 提现记录
                holder.eventsText.setText(rebate.getExchangetype() + "到"
                        + rebate.getTruename() + "的" + rebate.getBankname()
                        + "卡");
                holder.amountText.setText("￥ " + rebate.getExchangeamount());
                holder.amountText.setVisibility(View.VISIBLE);
                holder.stateText.setText(rebate.getState());
                holder.stateText.setVisibility(View.VISIBLE);
                holder.addtimeText.setText(rebate.getAddtime());
            }else if(rebateType == 3){
                holder.eventsText.setText(rebate.getTruename());
                // Card number and bank address are joined with no separator.
                holder.addtimeText.setText(rebate.getBankcardnumber()+ rebate.getBankaddress());
            }
            return convertView;
        }

        class ViewHolder {
            private TextView eventsText, amountText, addtimeText,stateText;
        }
    }
}
