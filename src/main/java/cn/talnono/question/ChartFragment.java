/*
 * Draws a line chart of a score series in a plain custom view. newInstance stores the top value as
 * a string and the points as an int array, and onCreateView parses them before building ChartView.
 */
package cn.talnono.question;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 成绩报告的折线图：近30天每天一个值，纵轴从 0 到 total。
 */
public class ChartFragment extends Fragment {

    public static ChartFragment newInstance(String total, int[] data) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putString("total", total);
        args.putIntArray("data", data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int total = 100;
        try {
            // A missing or non-numeric total keeps the default of 100, and the max with 1 keeps
            // the later division by total from dividing by zero.
            total = Math.max(1, Integer.parseInt(getArguments().getString("total")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        int[] data = getArguments().getIntArray("data");
        return new ChartView(getActivity(), total, data == null ? new int[0] : data);
    }

    static class ChartView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int total;
        final int[] data;

        ChartView(Context context, int total, int[] data) {
            super(context);
            this.total = total;
            this.data = data;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float left = 60, bottom = getHeight() - 40, top = 20, right = getWidth() - 20;
            paint.setColor(Color.parseColor("#808080"));
            paint.setTextSize(24);
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawText(String.valueOf(total), 4, top + 10, paint);
            canvas.drawText("0", 4, bottom, paint);
            canvas.drawText("近30天", right - 80, getHeight() - 8, paint);
            paint.setColor(Color.parseColor("#3399ff"));
            paint.setStrokeWidth(4);
            // Points spread evenly along the axis. With left at 60, a view 380 wide gives right
            // 360, so 31 values give a step of 10; a single value gets step 0 and sits on the
            // vertical axis.
            float step = data.length > 1 ? (right - left) / (data.length - 1) : 0;
            for (int i = 0; i < data.length; i++) {
                // Values above total are clamped to the top. With bottom 400, top 20 and total
                // 100, a value of 50 lands at y 210.
                float x = left + i * step, y = bottom - (bottom - top) * Math.min(data[i], total) / total;
                canvas.drawCircle(x, y, 5, paint);
                if (i > 0) {
                    // Each segment joins the previous point, recomputed here, to the current one.
                    canvas.drawLine(x - step, bottom - (bottom - top) * Math.min(data[i - 1], total) / total, x, y, paint);
                }
            }
        }
    }
}
