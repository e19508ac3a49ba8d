/*
 * Shows the signed-in account's balance and coin amount, and switches between a wallet panel and a
 * coupon panel through two tabs that each have an underline view. onCreate reads the account,
 * wires views and listeners in initViews, then fills in the two amounts. A tab click sets
 * selectedTabId, disables the clicked tab, enables the other one and recolours both underlines,
 * and then updateTabs shows the matching panel. The first time the coupon panel is shown,
 * updateTabs also adds a CouponFragment. The charge link opens a charge screen for a result, and a
 * RESULT_OK reply to chargeRequestCode redraws the amounts from the held account object.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.account.AccountChargeAct;
import cn.talnono.domain.Account;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TextEditAct;
import cn.talnono.main.TitleBackFragment;
import cn.talnono.view.ToastUtil;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import util.PriceFormatter;

import java.util.ArrayList;

/**
 * 我的钱包
 */
public class MyWalletAct extends BaseActivity implements OnClickListener {
    /** 钱包容器 */
    private View walletLayout;
    /** 优惠券容器 */
    private View couponLayout;
    /** 兑换按钮 */
    private View exchangeButton;
    /** 余额 */
    private TextView balanceView;
    /** 金币 */
    private TextView coinView;
    /** 账户 */
    private Account account;

    /** 钱包按钮 */
    private TextView walletTab;
    /** 优惠券按钮 */
    private TextView couponTab;
    /**
     * Tabs in click order: index 0 is the wallet tab and index 1 is the coupon tab. The click
     * handler maps the index to selectedTabId and finds the other tab at size - i - 1, which pairs
     * the two tabs only while the list holds exactly two.
     */
    private ArrayList<TextView> tabViews;
    /** 下划线 */
    private ArrayList<View> lineViews;
    /** 记录选中的选项卡的id */
    private int selectedTabId = R.id.btnWallet_act_my_wallet;

    /**
     * Only chargeRequestCode is acted on in onActivityResult; a result for this code is ignored.
     */
    private final int exchangeRequestCode = 1;
    private final int chargeRequestCode = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_wallet);

        // Must be read before refreshBalance, which dereferences account.
        account = App.getAccount(this);

        // initViews assigns balanceView and coinView, so it has to run before refreshBalance
        // writes to them.
        initViews();
        refreshBalance();
    }

    private void initViews() {
        TitleBackFragment titleBackFragment = (TitleBackFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title_act_my_wallet);
        // The title fragment may be absent from the layout, so it is configured only when found.
        if (null != titleBackFragment) {
            titleBackFragment.setTitleText("我的钱包");
            titleBackFragment.setShadowVisible(false);
        }

        walletLayout = findViewById(R.id.layoutWallet_act_my_wallet);
        couponLayout = findViewById(R.id.layoutCoupon_act_my_wallet);

        balanceView = (TextView) findViewById(R.id.tvBalance_act_my_wallet);
        coinView = (TextView) findViewById(R.id.tvCoin_act_my_wallet);

        tabViews = new ArrayList<TextView>();
        lineViews = new ArrayList<View>();
        // 充值
        findViewById(R.id.tvCharge_act_my_wallet).setOnClickListener(this);
        // 钱包
        walletTab = (TextView) findViewById(R.id.btnWallet_act_my_wallet);
        // 优惠券
        couponTab = (TextView) findViewById(R.id.btnCoupon_act_my_wallet);
        // 添加到集合
        tabViews.add(walletTab);
        // The add order fixes the indexes that the click handler relies on.
        tabViews.add(couponTab);

        // 添加下划线到集合
        lineViews.add(findViewById(R.id.line_btnWallet_act_my_wallet));
        // Underlines are kept parallel to tabViews, so index i here belongs to tab i.
        lineViews.add(findViewById(R.id.line_btnCoupon_act_my_wallet));

        // Every tab gets its own listener, and the inner loop finds the clicked tab by comparing
        // the view against each entry.
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    for (int i = 0; i < tabViews.size(); i++) {
                        // 给当前点击的控件添加颜色同时改变下划线的颜色和选项卡的可用性
                        if (v == tabViews.get(i)) {
                            // Index 0 selects the wallet panel; any other index selects the coupon
                            // panel.
                            if (i == 0) {
                                selectedTabId = R.id.btnWallet_act_my_wallet;
                            } else {
                                selectedTabId = R.id.btnCoupon_act_my_wallet;
                            }
                            tabViews.get(i).setEnabled(false);
                            // For two tabs, i = 0 gives index 1 and i = 1 gives index 0, so the
                            // unclicked tab becomes clickable again.
                            tabViews.get(tabViews.size() - i - 1).setEnabled(
                                    true);
                            // 点击颜色变化
                            lineViews.get(i).setBackgroundColor(
                                    Color.parseColor("#900081ee"));
                            // Uses the same size - i - 1 pairing to reset the other tab's
                            // underline colour.
                            lineViews.get(lineViews.size() - i - 1)
                                    .setBackgroundColor(
                                            getResources().getColor(
                                                    R.color.color_0));
                        }
                    }
                    // Runs after selectedTabId has been set, so the panel shown matches the tab
                    // just clicked.
                    updateTabs();
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
        }

        // Must be assigned before the updateTabs call below, because updateTabs sets its
        // visibility. It ends up hidden in both branches.
        exchangeButton = findViewById(R.id.btnExchange_act_my_wallet);
        exchangeButton.setOnClickListener(this);
        // Applies the initial selection, which is the wallet tab by default.
        updateTabs();
    }

    private void refreshBalance() {
        // Both amounts go through PriceFormatter and are prefixed with the currency sign and a
        // space.
        balanceView.setText(String.format("￥ %s",
                PriceFormatter.format(account.getBalance())));
        coinView.setText(String.format("￥ %s",
                PriceFormatter.format(account.getBkgold())));
    }

    /**
     * 更新选项卡的内容
     */
    private void updateTabs() {
        // Wallet selected: only the wallet panel is visible.
        if (selectedTabId == R.id.btnWallet_act_my_wallet) {
            walletLayout.setVisibility(View.VISIBLE);
            exchangeButton.setVisibility(View.GONE);
            couponLayout.setVisibility(View.GONE);
        } else {
            walletLayout.setVisibility(View.GONE);
            exchangeButton.setVisibility(View.GONE);
            couponLayout.setVisibility(View.VISIBLE);
            // The coupon fragment is added only while the container holds none, so clicking the
            // coupon tab again does not stack fragments.
            if (getSupportFragmentManager().findFragmentById(R.id.layoutCoupon_act_my_wallet) == null) {
                CouponFragment couponFragment = CouponFragment.newInstance();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.layoutCoupon_act_my_wallet,
                        couponFragment);
                transaction.commit();
            }
        }
    }

    @Override
    public void onClick(View view) {
        NBSEventTraceEngine.onClickEventEnter(view, this);
        switch (view.getId()) {
        case R.id.tvCharge_act_my_wallet:
            startActivityForResult(new Intent(context, AccountChargeAct.class),
                    chargeRequestCode);
            break;

        // Shows a hint toast, then opens the text editor with a title, a hint and a button label
        // passed as extras.
        case R.id.btnExchange_act_my_wallet:
            ToastUtil.makeText(this, "兑换码可以兑换金币", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, TextEditAct.class);
            intent.putExtra("title", "输入兑换码");
            intent.putExtra("hint", "请输入兑换码");
            intent.putExtra("btnName", "兑换（暂不可用）");
            startActivityForResult(intent, exchangeRequestCode);
            break;
        default:
            break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful charge result triggers the refresh; cancelled or failed results leave
        // the amounts as they are.
        if (resultCode == RESULT_OK) {
            if (requestCode == chargeRequestCode) {
                refreshBalance();
            }
        }
    }
}
