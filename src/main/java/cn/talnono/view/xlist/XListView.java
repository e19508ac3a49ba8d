/*
 * Adds a text header and footer to a ListView. A downward drag from the top of the list fires
 * refresh, and a tap on the footer fires load more, each only after its feature is enabled and a
 * listener is set. Firing switches the label to a busy text, and stopRefresh or stopLoadMore
 * resets it when the caller's work finishes.
 */
package cn.talnono.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/** 可下拉刷新、点底部加载更多的列表 */
public class XListView extends ListView {
    private final TextView header, footer;
    private boolean pullRefresh, pullLoad;
    private XListViewListener listener;
    private float downY;

    public interface XListViewListener {
        void refreshHistory();

        void loadMoreHistory();
    }

    /** 同一监听的另一种写法 */
    public interface OnXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = label("下拉刷新");
        footer = label("加载更多");
        // Added in the constructor, before any adapter, with isSelectable false so neither counts
        // as a list item for clicks.
        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
        footer.setOnClickListener(v -> {
            if (pullLoad && listener != null) {
                footer.setText("正在加载...");
                listener.loadMoreHistory();
            }
        });
        // Both features start off, which hides the header and footer until they are enabled.
        setPullRefreshEnable(false);
        setPullLoadEnable(false);
    }

    private TextView label(String text) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 24, 0, 24);
        view.setText(text);
        return view;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefresh = enable;
        header.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoad = enable;
        footer.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Wraps the alternative interface, mapping onRefresh to refreshHistory and onLoadMore to
     * loadMoreHistory; either setter replaces any earlier listener.
     */
    public void setXListViewListener(final OnXListViewListener l) {
        setXListViewListener(new XListViewListener() {
            @Override
            public void refreshHistory() {
                l.onRefresh();
            }

            @Override
            public void loadMoreHistory() {
                l.onLoadMore();
            }
        });
    }

    public void stopRefresh() {
        header.setText("下拉刷新");
    }

    public void stopLoadMore() {
        footer.setText("加载更多");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && pullRefresh && listener != null
                && getFirstVisiblePosition() == 0 && ev.getY() - downY > header.getHeight() * 2) {
            header.setText("正在刷新...");
            listener.refreshHistory();
        }
        // The event is always passed on, so normal scrolling keeps working.
        return super.onTouchEvent(ev);
    }
}
