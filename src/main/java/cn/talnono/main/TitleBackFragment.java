/*
 * Adds a title setter and a right-hand action button, shown or hidden, to the TitleHomeFragment
 * title bar.
 */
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

	/** 显示或隐藏右侧的菜单（操作按钮） */
	public void setMenuVisible(boolean visible) {
		getActionView().setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
