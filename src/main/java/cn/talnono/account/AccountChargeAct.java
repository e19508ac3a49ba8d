/*
 * Reads a charge amount and rejects missing, unparsable or non-positive input with a toast.
 * Otherwise it opens the payment screen in recharge mode. When that screen returns RESULT_OK, this
 * screen passes RESULT_OK back and closes; any other result leaves it open.
 */
package cn.talnono.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.pc.PalyAct;

/** 账户充值：输入金额，到支付页（充值方式）付款；付款成功返回 RESULT_OK */
public class AccountChargeAct extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_charge);
        final EditText amount = (EditText) findViewById(R.id.etAmount_act_account_charge);
        findViewById(R.id.btnCharge_act_account_charge).setOnClickListener(v -> {
            double price;
            // Unparsable text becomes zero, so a single check covers it: "abc" and "0" both show
            // the toast, while "12.5" goes on to payment.
            try {
                price = Double.parseDouble(amount.getText().toString().trim());
            } catch (NumberFormatException e) {
                price = 0;
            }
            if (price <= 0) {
                showToast("请输入充值金额");
                return;
            }
            startActivityForResult(new Intent(context, PalyAct.class).putExtra("accountRecharge", true)
                    .putExtra("orderprice", price).putExtra("isSingleBuy", true), 0);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any child activity that returns RESULT_OK closes
        // this screen.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
