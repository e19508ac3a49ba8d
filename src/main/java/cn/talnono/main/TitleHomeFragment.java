/*
 * Builds a reusable title bar: onCreateView inflates the layout, caches its child views in fields
 * and wires the menu button and the right-hand text to onClick, after which the host changes text,
 * icons, colours and the right-hand action through the getters and setters. The menu button hides
 * the keyboard and then runs the activity's back handling, while the right-hand text forwards taps
 * to whatever listener was registered last. Setters that touch views without a null check need
 * onCreateView to have run first.
 */
package cn.talnono.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talnono.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import util.KeyboardUtil;

@NBSInstrumented
public class TitleHomeFragment extends Fragment implements View.OnClickListener {
	private TextView titleText;
	private ImageView backImage;
	private TextView backText;
	private TextView titleTextNoPadding;
	private RelativeLayout titleBar ;
	/**
	 * Set through setRightClickListener or setRightButton; while it is null, taps on the
	 * right-hand text only hide the keyboard.
	 */
	private View.OnClickListener rightClickListener;
	private TextView rightText;
	private ImageView shareImage;
	private View shadowView;

	public TextView getTitleTextNoPadding() {
		return titleTextNoPadding;
	}

	public TextView getRightText() {
		return rightText;
	}

	public TextView getTitleView() {
		return titleText;
	}

	public View getShadowView() {
		return shadowView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the container's layout parameters are not applied to the
		// root; every view field stays null until this method has run.
		View view = inflater.inflate(R.layout.fragment_title, null);
		titleBar = (RelativeLayout) view.findViewById(R.id.title_bar_bg);
		backImage = (ImageView) view.findViewById(R.id.title_bar_back_img);
		backText = (TextView) view.findViewById(R.id.title_bar_back_txt);
		shareImage = (ImageView) view.findViewById(R.id.share);
		view.findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		titleText = (TextView) view.findViewById(R.id.title_txt);
		// The bar starts with the hosting activity's own title, and setTitleText can replace it
		// later.
		titleText.setText(getActivity().getTitle());
		rightText = (TextView) view.findViewById(R.id.txt_right);
		rightText.setOnClickListener(this);
		titleTextNoPadding = (TextView) view.findViewById(R.id.title_txt_nopadding);
		shadowView = view.findViewById(R.id.shadow);
		return view;
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			// The keyboard is hidden first, then the activity's normal back handling runs, so this
			// button acts like the system back key.
			KeyboardUtil.hideKeyboard(getActivity());
			getActivity().onBackPressed();
			break;

		// 右边的按钮响应
		case R.id.txt_right:
			KeyboardUtil.hideKeyboard(getActivity());
			if (rightClickListener != null)
				rightClickListener.onClick(v);
			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * 设置阴影是否显示
	 * @param visible true：显示。 false：隐藏。
	 */
	public void setShadowVisible(boolean visible){
		shadowView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置左侧返回按钮的图标
	 * @param resId 图标资源
	 */
	public void setBackImageResource(final int resId) {
		backImage.setImageResource(resId);
	}

	/**
	 * 设置左侧返回按钮的文字
	 * @param text 文字
	 */
	public void setBackText(String text) {
		backText.setText(text);
	}

	/**
	 * 设置标题文字
	 * @param resId 文字资源
	 */
	public void setTitleText(final int resId) {
		titleText.setText(resId);
	}
	
	public void setTitleVisibility(int visibility) {
		if(titleText != null) {
			titleText.setVisibility(visibility);
		}
	}

	/**
	 * 设置标题文字
	 * @param text 文字
	 */
	public void setTitleText(final String text) {
		titleText.setText(text);
	}

	/**
	 * 设置点击右边按钮的响应，并显示右边按钮
	 * @param clickListener 响应
	 */
	public void setRightClickListener(final View.OnClickListener clickListener) {
		// Registering a listener also reveals the right-hand text, so callers need no separate
		// visibility call; passing null still shows it, but taps then only hide the keyboard.
		if (rightText.getVisibility() != View.VISIBLE) {
			rightText.setVisibility(View.VISIBLE);
		}
		rightClickListener = clickListener;
	}

	/**
	 * 设置右边按钮的响应事件和文本
	 * @param listener 响应
	 * @param text 文本
	 */
	public void setRightButton(View.OnClickListener listener, String text) {

		// The text is set before the listener, so the right-hand text is already labelled when
		// setRightClickListener makes it visible.
		if (rightText != null) {
			rightText.setText(text);
		}
		setRightClickListener(listener);
	}

	public void setTitleBarColor(int color) {
		if (titleBar != null) {
			titleBar.setBackgroundColor(color);
		}
    }

	/**
	 * 设置日夜间模式
	 * @param nightMode true：夜间模式。 false：日间模式。
	 */
	public void setNightMode(boolean nightMode) {
		// Night mode swaps both the bar background and the title text colour; day mode restores
		// the title_bg background and white title text.
		if(nightMode) {
			if(titleBar !=null) titleBar.setBackgroundColor(getResources().getColor(R.color.title_bg_night));
			if(titleText != null) titleText.setTextColor(getResources().getColor(R.color.text_night));
		}else {
			if(titleBar !=null) titleBar.setBackgroundColor(getResources().getColor(R.color.title_bg));
			if(titleText != null) titleText.setTextColor(getResources().getColor(R.color.white));
		}
	}

}
