package cn.talnono.main;

import android.view.View;

/** 带返回按钮的标题栏（布局 fragment_title） */
public class TitleBackFragment extends TitleHomeFragment {

	public void setTitle(String title) {
		setTitleText(title);
	}

	/** 右侧的操作按钮 */
	public View getActionView() {
		return getRightText();
	}
}
