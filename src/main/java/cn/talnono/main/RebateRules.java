/*
 * Shows the rebate rules screen by inflating a fixed layout; it loads no data.
 */
package cn.talnono.main;

import android.os.Bundle;

import cn.talnono.R;

/**
 * 返利规则界面
 */
public class RebateRules extends BaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rebate_rules);
	}
}
