/*
 * A zoomable image view that is driven by touch callbacks which a host forwards to it. showBitmap
 * fits the bitmap inside the given view size, centres it, and resets the shared Matrix. A double
 * tap or a pinch then calls toggleZoom, which switches between that fit and a single fixed zoom
 * level (fitScale times maxScale). Entering zoom also computes the translation bounds and scroll
 * flags that onTouchMove uses to clamp dragging. touchMode records whether the current gesture is
 * idle, a drag or a pinch.
 */
package cn.talnono.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import cn.talnono.view.ToastUtil;

public class ImageControl extends ImageView {
	Bitmap bitmap;
	float viewWidth, viewHeight;
	float offsetTop;
	float imageWidth, imageHeight;

	float fitScale;
	float fitOffsetX;
	float fitOffsetY;

	/**
	 * Zoom factor applied on top of fitScale when zoomed. showBitmap may lower it.
	 */
	float maxScale = 3f;

	Boolean zoomed = false;

	Boolean canScrollX = true;
	Boolean canScrollY = true;

	// last and current touch coordinates
	float lastX;
	float lastY;
	float currentX;
	float currentY;

	// scrollable range
	float minTransX;
	float maxTransX;
	float minTransY;
	float maxTransY;

	float startDistance;
	float currentDistance;

	private long lastTapTime = 0;

	Matrix matrix = null;

	ZoomListener listener = null;

	public interface ZoomListener {
		public void onZoomChanged(Boolean zoomed);
	}

	public ImageControl(Context context) {
		super(context);
	}

	public ImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Does nothing but show a toast when the bitmap is null or recycled. offsetTop is subtracted
	 * from tap y in toggleZoom.
	 */
	public void showBitmap(final Bitmap bitmap, final int viewWidth, final int viewHeight, final int offsetTop, final ZoomListener listener) {
		if (bitmap == null) {
			ToastUtil.makeText(getContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
			return;
		} else if (bitmap.isRecycled()) {
			ToastUtil.makeText(getContext(), "图片加载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		this.bitmap = bitmap;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.offsetTop = offsetTop;
		this.listener = listener;
		this.imageWidth = this.bitmap.getWidth();
		this.imageHeight = this.bitmap.getHeight();

		float scaleX = viewWidth / imageWidth;
		float scaleY = viewHeight / imageHeight;

		// The smaller ratio fits the whole image. For example, view 1080x1800 and image 2160x1440
		// give scaleX 0.5 and scaleY 1.25, so fitScale is 0.5. Because 1/0.5 = 2 is under 3,
		// maxScale becomes 2.5.
		fitScale = (scaleX < scaleY) ? scaleX : scaleY;
		if (fitScale < 1f && (1 / fitScale) < maxScale)
			maxScale = (float) (1 / fitScale + 0.5);

		matrix = new Matrix();
		zoomed = false;

		// Centres the fitted image. In the example above this gives (1080-1080)/2 = 0 and
		// (1800-720)/2 = 540.
		this.fitOffsetX = (viewWidth - imageWidth * fitScale) / 2;
		this.fitOffsetY = (viewHeight - imageHeight * fitScale) / 2;

		setImageBitmap(this.bitmap);
		// MATRIX scale type is required so that setImageMatrix takes effect.
		setScaleType(ScaleType.MATRIX);
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate(fitOffsetX, fitOffsetY);
		setImageMatrix(matrix);
	}

	// mode of Touch event: 0 none, 1 drag, 2 pinch zoom
	private int touchMode = 0;

	public void onTouchDown(final MotionEvent event) {
		touchMode = 0;
		lastX = event.getRawX();
		lastY = event.getRawY();
		// lastTapTime is updated on every down, so three quick taps toggle the zoom twice.
		// Dragging is allowed only while zoomed.
		if (event.getPointerCount() == 1) {
			// a second tap within 300 ms toggles the zoom
			if ((event.getEventTime() - lastTapTime) < 300)
				toggleZoom(lastX, lastY);
			else if (zoomed)
				touchMode = 1;
		}
		lastTapTime = event.getEventTime();
	}

	public void onPointerDown(final MotionEvent event) {
		startDistance = getSpacing(event);
		// A spacing of 10 px or less between the two pointers is too small to measure a pinch
		// reliably.
		if (startDistance > 10f)
			touchMode = 2;
		else
			touchMode = 0;
	}

	public void onTouchMove(final MotionEvent event) {
		if (touchMode == 1 && ((canScrollX || canScrollY))) {
			float[] translation = getTranslation(matrix);
			float dx = 0, dy = 0;
			if (canScrollX) {
				currentX = event.getRawX();
				dx = currentX - lastX;
				// Clamps the step so the resulting translation stays within [min, max]. An axis
				// whose flag is false keeps a delta of 0.
				if (translation[0] + dx <= minTransX)
					dx = minTransX - translation[0];
				if (translation[0] + dx >= maxTransX)
					dx = maxTransX - translation[0];
			}
			if (canScrollY) {
				currentY = event.getRawY();
				dy = currentY - lastY;
				if (translation[1] + dy <= minTransY)
					dy = minTransY - translation[1];
				if (translation[1] + dy >= maxTransY)
					dy = maxTransY - translation[1];
			}
			matrix.postTranslate(dx, dy);
			lastX = currentX;
			lastY = currentY;
			setImageMatrix(matrix);
		} else if (touchMode == 2 && event.getPointerCount() > 1) {
			currentDistance = getSpacing(event);
			float delta = currentDistance - startDistance;
			// touchMode is reset after a toggle, so each pinch gesture can toggle at most once.
			if (Math.abs(currentDistance - startDistance) > 10f) {
				if (zoomed && delta < 0) {
					toggleZoom(0, 0);
					touchMode = 0;
				} else if (!zoomed && delta > 0) {
					toggleZoom(event.getX(0) / 2 + event.getX(1) / 2, event.getY(0) / 2 + event.getY(1) / 2);
					touchMode = 0;
				}
			}
		}

	}

	public void onTouchUp() {
		touchMode = 0;
	}

	/**
	 * scale by pivot point
	 */
	private void toggleZoom(float x, float y) {
		if (matrix == null)
			return;
		if (zoomed) {
			// reset() is needed because the drag translations have been accumulated into the
			// matrix.
			matrix.reset();
			matrix.postScale(fitScale, fitScale);
			matrix.postTranslate(fitOffsetX, fitOffsetY);
			zoomed = false;
		} else {
			// Scaling about the origin also multiplies the existing fit offset. dx and dy shift by
			// x*(maxScale-1) so that the tapped point stays under the finger.
			matrix.postScale(maxScale, maxScale);
			float dx = 0, dy = 0;
			dx = -(x) * (maxScale - 1);
			y = y - offsetTop;
			dy = -(y) * (maxScale - 1);
			float scaledWidth = imageWidth * fitScale * maxScale;
			float scaledHeight = imageHeight * fitScale * maxScale;
			if (scaledHeight > viewHeight) {
				minTransY = -(scaledHeight - viewHeight);
				maxTransY = 0;
				canScrollY = true;
				// offsetY is the scaled top margin. For example, with fitOffsetY 200 and maxScale
				// 2 it is 400. A tap at y 100 gives dy -100, which is less than 400 in magnitude,
				// so dy becomes -400 and the image top lands at 0.
				float offsetY = fitOffsetY * maxScale;
				if (-dy < offsetY)
					dy = -offsetY;
				// If the bottom would rise above the view bottom, the image bottom is aligned to
				// the view bottom instead.
				if (offsetY + dy < minTransY) {
					dy = -(scaledHeight + offsetY - viewHeight);
				}
			} else {
				canScrollY = false;
			}
			if (scaledWidth > viewWidth) {
				minTransX = -(scaledWidth - viewWidth);
				maxTransX = 0;
				canScrollX = true;
				float offsetX = fitOffsetX * maxScale;
				if (-dx < offsetX)
					dx = -offsetX;
				if (offsetX + dx < minTransX) {
					dx = -(scaledWidth + offsetX - viewWidth);
				}
			} else {
				canScrollX = false;
			}

			matrix.postTranslate(dx, dy);
			zoomed = true;
		}
		setImageMatrix(matrix);
		if (listener != null)
			listener.onZoomChanged(zoomed);
	}

	private float[] getTranslation(final Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		// Indices 2 and 5 of a 3x3 matrix are the x and y translation.
		return new float[] { values[2], values[5] };
	}

	/**
	 * Distance between pointers 0 and 1. The event must carry at least two pointers.
	 */
	private float getSpacing(final MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

}
