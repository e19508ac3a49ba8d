/*
 * Lets the user withdraw rebate money: it reads the balance from the launching intent, caps the
 * withdrawable amount at its whole-number part, and collects name, card number, bank branch and ID
 * card number before posting them to the server. Validation runs in the withdraw button's
 * listener, which checks each field in a fixed order and shows only the first problem. A
 * successful reply stores the payee in per-user shared preferences, and RebateDetail can be opened
 * for a result that refills the payee fields. An account without an ID card number is sent away
 * through a dialog that finishes the activity.
 */
package cn.talnono.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.view.AlertDialog;
import cn.talnono.view.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import util.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WithDrawal extends BaseActivity {
	private TextView moneyText;
	private TextView detailText;
	private ImageView rebateImage;
	/**
	 * Largest whole amount that may be withdrawn, kept as a string; it stays "0" when the balance
	 * is missing or zero, so any positive amount is then refused.
	 */
	private String maxAmount = "0";

	private EditText bankAddressEdit;
	private EditText goldEdit;
	private EditText idCardEdit;
	private EditText cardNumberEdit;
	private EditText nameEdit;
	private Button withdrawButton;
	private CheckBox agreementCheck;
	private final int defaultCount = 0;
	/**
	 * Makes the bank-branch format hint appear only once per instance of this screen.
	 */
	private boolean formatTipShown = false; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rebate_withdrawal);
		String balance = getIntent().getStringExtra("balance");

		withdrawButton = (Button) findViewById(R.id.rebate_withdrawal_button);
		moneyText = (TextView) findViewById(R.id.rebate_withdrawal_money);
		if (balance != null) {
			double balanceDouble = Double.parseDouble(balance);
			// A zero balance shows the tips text and disables the withdraw button; the check
			// further down uses that disabled state to lock the amount field as well.
			if (balanceDouble == 0) {
				((TextView) findViewById(R.id.rebate_withdrawal_tips))
						.setVisibility(View.VISIBLE);
				moneyText.setText(balance);
				withdrawButton.setEnabled(false);
			} else {
				// The cast drops the fraction, so a balance of "123.75" allows at most 123 and is
				// shown as "￥ 123".
				maxAmount = String.valueOf((int) balanceDouble);
				moneyText.setText("￥ " + maxAmount);
			}
		} else {
			moneyText.setText("0");
		}

		nameEdit = (EditText) findViewById(R.id.rebate_withdrawal_name);
		cardNumberEdit = (EditText) findViewById(R.id.rebate_withdrawal_alipaynumber);
		bankAddressEdit = (EditText) findViewById(R.id.rebate_withdrawal_accounttype);
		idCardEdit = (EditText) findViewById(R.id.rebate_withdrawal_idcard);
		goldEdit = (EditText) findViewById(R.id.rebate_withdrawal_gold);

		agreementCheck = (CheckBox) findViewById(R.id.rebate_withdrawal_checkbox);
		// The agreement starts ticked; the withdraw check still refuses if the user clears it.
		agreementCheck.setChecked(true);

		// A stored ID card number is filled in and locked; otherwise the dialog's button closes
		// this screen, since the form cannot be completed without one.
		if (!TextUtils.isEmpty(App.getAccount(WithDrawal.this).getIdCard())) {
			idCardEdit.setText(App.getAccount(WithDrawal.this).getIdCard());
			idCardEdit.setEnabled(false);
		} else {
			showMessage("您的个人信息中尚未填写身份证号码，请去完善个人信息",
					new AlertDialog.DialogButtonListener() {
						@Override
						public void onButtonClick(int which, View view) {
							WithDrawal.this.finish();
						}
					});
		}

		// Relies on the zero-balance branch above having disabled the button; a missing balance
		// leaves it enabled.
		if (!withdrawButton.isEnabled()) {
			goldEdit.setHint("可提金额为0");
			goldEdit.setEnabled(false);
		}

		// 开户行输入框焦点首次变化时提示输入格式
		bankAddressEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Fires on the first focus change, whether gaining or losing focus, and
						// never again for this instance.
						if (formatTipShown == false) {
							showToast("输入格式：××银行××支行\n例：中国工商银行河北保定大学支行");
							formatTipShown = true;
						}
					}
				});

		rebateImage = (ImageView) findViewById(R.id.rebate_withdrawal_img);
		rebateImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				NBSEventTraceEngine.onClickEventEnter(view, this);
				Intent intent = new Intent(WithDrawal.this,
						RebateDetail.class);
				intent.putExtra("rebate", 3);
				// Request code 0 is what onActivityResult handles, refilling name, bank branch and
				// card number when RebateDetail returns result code 5.
				startActivityForResult(intent, 0);
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		withdrawButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				if (TextUtils.isEmpty(goldEdit.getText().toString())) {
					ToastUtil.makeText(WithDrawal.this, "金额不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(nameEdit.getText().toString())) {
					ToastUtil.makeText(WithDrawal.this, "姓名不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(cardNumberEdit.getText()
						.toString())) {
					ToastUtil.makeText(WithDrawal.this, "卡号不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(bankAddressEdit.getText()
						.toString())) {
					ToastUtil.makeText(WithDrawal.this, "开户行不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils
						.isEmpty(idCardEdit.getText().toString())) {
					ToastUtil.makeText(WithDrawal.this, "身份证号码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (!agreementCheck.isChecked()) {
					ToastUtil.makeText(WithDrawal.this, "您未同意协议",
							Toast.LENGTH_SHORT).show();
				} else {
					// All fields are known to be non-empty here; an amount of 100 against a limit
					// of 123 is submitted, while 150 is refused with a toast.
					int amount = Integer.parseInt(goldEdit.getText().toString());
					int limit = Integer.parseInt(maxAmount);
					if (amount <= limit) {
						submitWithdrawal();
					} else {
						ToastUtil.makeText(WithDrawal.this, "输入金额超出可提现金额",
								Toast.LENGTH_SHORT).show();
					}
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		// The payee list is opened without expecting a result, unlike the detail image above.
		findViewById(R.id.rebate_withdrawal_payees).setOnClickListener(v -> startActivity(new Intent(this, SelectPayee.class)));
		detailText = (TextView) findViewById(R.id.rebate_withdrawal_detail);
		detailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				Intent intent = new Intent(WithDrawal.this,
						RebateDetail.class);
				intent.putExtra("rebate", 2);
				startActivity(intent);
				NBSEventTraceEngine.onClickEventExit();
			}
		});
	}

	private void submitWithdrawal() {
		HashMap<String, String> param = new HashMap<>();
		param.put("sessionid", App.getAccount(this).getSessionid());
		param.put("uid", App.getAccount(this).getUid());
		param.put("exchangeamount", goldEdit.getText().toString().trim());
		param.put("bankcardnumber", cardNumberEdit.getText().toString().trim());
		param.put("truename", nameEdit.getText().toString().trim());
		param.put("bankaddress", bankAddressEdit.getText().toString().trim());
		param.put("idcard", idCardEdit.getText().toString().trim());

		HttpUtil.request("https://api2.example/Api/fanli/tixian.ashx", param,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
							int errCode = jsonObject.optInt("errcode");
							String errMsg = jsonObject.optString("errmsg");
							// errcode 0 means success; either way errmsg is shown, and only
							// success records the payee. A reply that is not valid JSON is only
							// logged.
							if (errCode == 0) {
								showToast(errMsg);
								savePayee();
							} else {
								showToast(errMsg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						// Volley reports failed requests here, and the user only sees the generic
						// network error text.
						showToast(R.string.network_error);
					}
				});
	}

	/** 提现成功后记下收款人（姓名、卡号、开户行），SelectPayee 列出它们 */
	private void savePayee() {
		// One preferences file per user id holds three comma-joined lists of names, card numbers
		// and bank branches whose positions line up.
		SharedPreferences prefs = getSharedPreferences("selectPayee" + App.getAccount(this).getUid(), MODE_PRIVATE);
		String name = nameEdit.getText().toString().trim(), card = cardNumberEdit.getText().toString().trim();
		// A missing key splits to a single empty entry, which matches only an empty name and card.
		String[] names = prefs.getString("getPayName", "").split(","), cards = prefs.getString("getAccountNumber", "").split(",");
		for (int i = 0; i < names.length && i < cards.length; i++) {
			// When the same name and card pair is already stored, the lists stay unchanged even if
			// the bank branch differs.
			if (names[i].equals(name) && cards[i].equals(card)) return;
		}
		String[] keys = {"getPayName", "getAccountNumber", "getAccountType"};
		String[] values = {name, card, bankAddressEdit.getText().toString().trim()};
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < keys.length; i++) {
			String old = prefs.getString(keys[i], null);
			// The first save writes the bare value and later saves append, so stored names "A,B"
			// plus "C" become "A,B,C".
			editor.putString(keys[i], old == null ? values[i] : old + "," + values[i]);
		}
		// commit writes synchronously on the calling thread, here the response callback.
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// Only result code 5 carries payee data; any other result leaves the fields as typed.
			if (resultCode == 5) {
				nameEdit.setText(data.getStringExtra("name"));
				bankAddressEdit.setText(data.getStringExtra("bankAddress"));
				cardNumberEdit.setText(data.getStringExtra("bankcardnumber"));
			}
			break;

		default:
			break;
		}
	}
}
