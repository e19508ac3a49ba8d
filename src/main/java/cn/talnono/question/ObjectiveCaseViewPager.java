/*
 * A ViewPager that keeps a parent scroll view from taking its swipes. On down and move it asks the
 * parent not to intercept, and on up or cancel it lets the parent intercept again. It also records
 * its last layout bounds for the getters.
 */
package cn.talnono.question;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 重写viewpager控件 解决与scrollview的滑动冲突
 *
 */
public class ObjectiveCaseViewPager extends ViewPager{

	private PointF startPoint= new PointF();
	private PointF currentPoint= new PointF();
	/**
	 * Set on every layout pass from onLayout's arguments, so these bounds are relative to the
	 * parent and are zero before the first layout.
	 */
	private int top;
	private int left;
	private int right;
	private int bottom;

	public  int getMleft(){
		return left;
	}
	
	public int getMtop() {
	       return top;
	      }

	public int getMright() {
	       return right;
	      }
	
	 public int getMbottom() {
	       return bottom;
	      }

	public ObjectiveCaseViewPager(Context context) {
		super(context);
	}

	public ObjectiveCaseViewPager(Context context, AttributeSet attrs) {
		super(context, attrs); 
	}
	
	 @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
        top = t; 
        left = l;
        right = r;
        bottom = b;
        super.onLayout(changed, l, t, r, b);
  }
	 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With zero or one page there is nothing to swipe, so the default handling runs and the
		// parent is free to intercept.
		if (getChildCount() <= 1) {
			return super.onTouchEvent(event);
		}
//		解决与scrollview的滑动冲突
		currentPoint.x = event.getX();
		currentPoint.y = event.getY();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startPoint.x = event.getX();
			startPoint.y=event.getY();
			// 按下的时候,请求父层不要拦截
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// 移动的时候,请求父层不要拦截
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// currentPoint here holds the up or cancel position. If it equals the down position
		// exactly, the touch is treated as a tap: it is consumed without reaching the ViewPager,
		// so no page scroll happens.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// 抬起来的时候,就请求父层拦截.
			getParent().requestDisallowInterceptTouchEvent(false);
			if (startPoint.x == currentPoint.x&&startPoint.y==currentPoint.y) {
				return true;
			}
		}
		super.onTouchEvent(event);
		// Returning true for every event keeps this view the target of the whole gesture once it
		// has more than one page.
		return true;
	}
}
