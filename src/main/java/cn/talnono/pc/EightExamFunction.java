/*
 * Shows the function page by inflating its layout, with no further logic.
 */
package cn.talnono.pc;

import android.os.Bundle;

import cn.talnono.R;
import cn.talnono.main.BaseActivity;

/**
 * 我刷的题—功能页
 * 
 */
public class EightExamFunction extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_eight_exam_function);
	}
}
