/*
 * Caps this ScrollView's height at five sevenths of the screen height by rewriting the height spec
 * before normal measuring runs.
 */
package cn.talnono.question;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ScrollView;

/**
 * 重写ScrollView控件
 *
 */
public class ObjectiveCaseScrollView extends ScrollView{

	public ObjectiveCaseScrollView(Context context) {
		super(context);
	}

	public ObjectiveCaseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//获取当前activity的引用
		try { 
	        // The cast needs an Activity context; otherwise the exception is caught and the
	        // original spec is used. Integer math multiplies before dividing, so a 1920 px tall
	        // screen gives an AT_MOST limit of 9600 / 7 = 1371 px.
	        Display display = ((Activity) getContext()).getWindowManager()
	        		.getDefaultDisplay();
	        //获取手机整体的显示
	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        display.getMetrics(displayMetrics);
	        //设置此控件的测量说明
	        heightMeasureSpec = MeasureSpec.makeMeasureSpec((displayMetrics.heightPixels) * 5/7,
	                        MeasureSpec.AT_MOST);
	        
	} catch (Exception e) {
	        e.printStackTrace();
	} 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
