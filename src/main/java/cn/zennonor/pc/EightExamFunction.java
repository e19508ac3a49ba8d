package cn.zennonor.pc;

import android.os.Bundle;

import cn.zennonor.R;
import cn.zennonor.main.BaseActivity;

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
