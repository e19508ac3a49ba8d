/*
 * Shows the current user's rebate total and gives access to rebate details, rules, withdrawal and
 * invite sharing. On creation, and again on return from the withdrawal screen, loadBalance posts
 * the session id and uid with request mark 0. handleResponse stores the returned total and balance
 * and posts message 1, and handleMessage then writes the total into its view. The withdrawal click
 * needs a loaded balance, which it passes on, and it sets a static flag so that onResume reloads
 * the figures once the user comes back.
 */
package cn.talnono.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.view.xlist.ShareHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *
 * 邀请好友
 *
 */
public class RecommendedRebate extends BaseActivity implements View.OnClickListener {

    /**
     * Receives message 1, which handleResponse posts after storing total; the switch ignores any
     * other message code.
     */
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                ((TextView) findViewById(R.id.recommender_rebate_money)).setText(total);
                break;
        }
    }

    private ShareHelper shareHelper;
    /**
     * Static, so every instance of this screen shares it; it is set just before the withdrawal
     * screen opens and cleared in onResume when that triggers one reload.
     */
    private static boolean refreshOnResume = false;
    /**
     * Filled only by handleResponse; balance stays null until the first response arrives, and the
     * withdrawal click checks for that.
     */
    private String total, balance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommended_rebate);
        loadBalance();
        initView();
    }

    private void loadBalance() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("sessionid", App.getAccount(this).getSessionid());
        params.put("uid", App.getAccount(this).getUid());

        // Mark 0 routes the reply to the case 0 branch of handleResponse.
        sendRequest("https://api.learning.example/Api/fanli/myfanlijin.ashx", params, 0);
    }

    private void initView() {
        shareHelper = new ShareHelper(this);
        shareHelper.init();
        // The shared title fragment's own title bar is hidden on this screen.
        TitleHomeFragment title = ((TitleHomeFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_title));
        title.getTitleView().setVisibility(View.GONE);
        findViewById(R.id.recommender_rebate_detail).setOnClickListener(this);
        findViewById(R.id.recommender_rebate_invite_detail).setOnClickListener(
                this);
        ((TextView) findViewById(R.id.recommender_rebate_content)).setText(Html
                .fromHtml("送给好友价值888元的高级会员资格<br>当他/她购买课程后，您即可获得<font color='red'>10%</font>的返利"));
        // night theme
        if (nightModeState == 2) {
            ((TextView) findViewById(R.id.recommender_rebate_content)).setTextColor(getResources().getColor(R.color.text_night));
        }
        findViewById(R.id.recommender_rebate_rules)
                .setOnClickListener(this);
        findViewById(R.id.recommender_rebate_apply_withdrawal)
                .setOnClickListener(this);
        findViewById(R.id.recommender_rebate_invite_friend)
                .setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recommender_rebate_detail:
                Intent detailIntent = new Intent(this, RebateDetail.class);
                // The "rebate" extra is the only difference between the two detail launches: 0
                // here and 1 for the invite detail.
                detailIntent.putExtra("rebate", 0);
                startActivity(detailIntent);
                break;
            case R.id.recommender_rebate_invite_detail:
                Intent inviteIntent = new Intent(this, RebateDetail.class);
                inviteIntent.putExtra("rebate", 1);
                startActivity(inviteIntent);
                break;

            case R.id.recommender_rebate_rules:
                startActivity(new Intent(this, RebateRules.class));
                break;

            case R.id.recommender_rebate_apply_withdrawal:// 申请提现
                // Null here means no balance response has been handled yet, so the withdrawal
                // screen would have nothing to show.
                if (balance == null) {
                    showToast("未知错误");
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, WithDrawal.class);
                intent.putExtra("balance", balance);
                // Set before startActivity so that onResume reloads the total and balance after a
                // possible withdrawal.
                refreshOnResume = true;
                startActivity(intent);
                break;

            case R.id.recommender_rebate_invite_friend:// 邀请好友
                String url = "http://h5.learning.example/rebate.jsp";
                // The share link carries the current user's uid as the uId query parameter.
                url += "?uId=" + App.getAccount(context).getUid();
                shareHelper.setShareContent(url,
                        "送给你价值888元的高级会员资格",
                        "我为知学堂代言！知学堂真的很不错，我在这里刷题通过了考试！");
                // The share window uses the page's scroll view as its anchor.
                shareHelper.showShareWindow(R.id.activity_recommended_rebate_scrollview);
                break;
        }
    }

    @Override
    protected void handleResponse(JSONObject jsonObject, int mark) {
        switch (mark) {
            case 0:
                // optString does not throw when a field is absent, so a partial reply still
                // reaches the handler.
                total = jsonObject.optString("total");
                balance = jsonObject.optString("balance");
                handler.sendEmptyMessage(1);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshOnResume) {
            // The flag is cleared before loading, so one return from withdrawal causes exactly one
            // reload.
            refreshOnResume = false;
            loadBalance();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded only when a resultHandler is set.
        if (resultHandler != null) {
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the static wxApi registration held in WxApiHolder, if one exists, when this
        // screen is destroyed.
        if (WxApiHolder.wxApi != null) {
            WxApiHolder.wxApi.unregisterApp();
        }
    }

}
