/*
 * Lists the units loaded for the current course and learn type, and opens the one the user taps.
 * onCreate reads the learn type, title and App's current course, builds the views, then starts a
 * KnowledgeListLoader. The loader's callback either refills the static units list behind the
 * adapter or shows an empty state chosen by learn type. When the activity is opened from the page
 * named PersonCenter, the title becomes a dropdown. Its items change learnType and title and post
 * message 99, and the handler reloads through a new loader. Taps, and results with request code 1,
 * open a unit through a separate loader; onDestroy clears the list and cancels both loaders.
 */
package cn.talnono.question;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Unit;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleHomeFragment;
import cn.talnono.view.PromptDialog;
import adapter.ItemListAdapter;
import util.KnowledgeListLoader;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择单元
 */
public class SelectUnitAct extends BaseActivity {

    /**
     * Static so getUnits can hand the same list to other classes. The adapter holds this exact
     * list, so it is only refilled in place and never reassigned.
     */
    private static List<Unit> units;

    private String learnType;

    private String title;

    private Course course;

    private ListView unitList;

    private ItemListAdapter unitAdapter;

    /**
     * Loader for the unit list itself. It is replaced on each reload and cancelled before it is
     * replaced.
     */
    private KnowledgeListLoader pendingLoader;

    /**
     * Loader for opening a single unit. It is kept apart from pendingLoader so a unit open and a
     * list reload can be cancelled on their own.
     */
    private KnowledgeListLoader unitLoader;

    private LinearLayout noDataLayout;

    private TextView noDataText;

    private ImageView noDataImage;

    private TextView titleText;

    private TitleHomeFragment titleFragment;

    static {
        units = new ArrayList<Unit>();
    }

    public static List<Unit> getUnits() {
        return units;
    }

    private KnowledgeListLoader.ListLoadCallback loadCallback = new KnowledgeListLoader.ListLoadCallback() {
        @Override
        public void onLoaded(List<Object> data) {
            // Clears and copies in place instead of swapping lists, because the adapter points at
            // this list. Each element is cast to Unit, so a non-Unit item in data throws
            // ClassCastException.
            units.clear();
            for (Object o : data) {
                units.add((Unit) o);
            }
            // Hides any empty layout left by an earlier filter's load before the refilled list is
            // shown.
            if (units.size() > 0) {
                unitList.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.GONE);
                unitAdapter.notifyDataSetChanged();
                unitList.setVisibility(View.VISIBLE);
            } else {// 展示无数据
                // Still notifies the adapter so rows from an earlier load disappear. Three learn
                // types show an alert whose button finishes the activity, two show an in-page
                // image, and any other value shows a general alert.
                unitAdapter.notifyDataSetChanged();
                if (TextUtils.equals(learnType, "18")) {
                    showAlert("本科目暂无考前串讲，详情请咨询您的私人学习顾问", new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View v) {
                            finish();
                        }
                    });
                } else if (TextUtils.equals(learnType, "11")) {
                    showAlert("本科目暂不提供历年真题", new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View v) {
                            finish();
                        }
                    });
                } else if (TextUtils.equals(learnType, "6")) {
                    showAlert("本科目暂无押题开放，详情请咨询您的私人学习顾问", new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View v) {
                            finish();
                        }
                    });
                } else if (TextUtils.equals(learnType, "12")) {
                    // These two types keep the activity open and show the empty layout, each with
                    // its own image. noDataText is not changed here.
                    noDataLayout.setVisibility(View.VISIBLE);
                    noDataImage.setImageResource(R.drawable.collection_none);
                } else if (TextUtils.equals(learnType, "13")) {
                    noDataLayout.setVisibility(View.VISIBLE);
                    noDataImage.setImageResource(R.drawable.note_none);
                } else {
                    showAlert("暂无试题", new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(int which, View v) {
                            if (!"建筑八大员岗位资格考试".equals("建筑八大员岗位资格考试")) {
                                finish();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * reloads posted from the popup items run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 99:
                    try{
                        // titleText is set only in the PersonCenter branch of initViews. When it
                        // is null, the exception is caught and printed so the reload below still
                        // runs.
                        titleText.setText(title);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    if (course != null) {
                        // Replaces pendingLoader, cancelling the one before so that its late result
                        // cannot overwrite this filter's list.
                        if (pendingLoader != null) {
                            pendingLoader.cancel();
                        }
                        pendingLoader = new KnowledgeListLoader(SelectUnitAct.this, learnType);
                        pendingLoader.load(loadCallback);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);

        // Must run before initViews, which reads title, and before the load check, which needs
        // course.
        readIntent(getIntent());

        initViews();

        // With no course, no loader starts, so the list stays empty and no empty-state view or
        // alert appears.
        if (course != null) {
            pendingLoader = new KnowledgeListLoader(this, learnType);
            pendingLoader.load(loadCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // units is static, so clearing it here stops this activity's rows from showing in a later
        // instance before that instance's own load returns.
        if (units != null) {
            units.clear();
        }
        // Both loaders are cancelled here, the same cancel-before-replace step used on reloads and
        // unit opens.
        if (pendingLoader != null) {
            pendingLoader.cancel();
        }
        if (unitLoader != null) {
            unitLoader.cancel();
        }
    }

    /**
     * 读取Intent
     *
     * @param intent
     */
    private void readIntent(Intent intent) {
        if (intent != null) {
            learnType = intent.getStringExtra("LearnType");
            // The course comes from App, not from the intent, and is read only when an intent
            // exists.
            course = App.getInstance().currentCourse;
            title = intent.getStringExtra("title");
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        setContentView(R.layout.activity_select_unit);

        // A title that is empty or the literal text "null" skips the whole title setup, which
        // leaves titleText null.
        if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {
            titleFragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
            titleFragment.setTitleText(title);
            if ("建筑八大员岗位资格考试".equals("建筑八大员岗位资格考试")) {
                String pageName = getIntent().getStringExtra("fromPage");
                // Only this source page turns the title into a dropdown. The fragment's normal
                // title is hidden, and its unpadded text view shows the filter label and toggles
                // the popup on each tap.
                if (!TextUtils.isEmpty(pageName) && pageName.equals("PersonCenter")) {
                    final FilterPopup popup = new FilterPopup(SelectUnitAct.this);
                    titleFragment.setTitleVisibility(View.GONE);
                    titleText = titleFragment.getTitleTextNoPadding();
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText("错题");
                    titleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTraceEngine.onClickEventEnter(v, this);
                            if (popup.isShowing()) {
                                popup.dismiss();
                            } else {
                                popup.showAsDropDown(titleFragment.getView());
                            }
                            NBSEventTraceEngine.onClickEventExit();
                        }
                    });
                }
            }
        }

        unitList = (ListView) findViewById(R.id.list_unit);
        unitAdapter = new ItemListAdapter(context, R.layout.item_select_unit, units);
        unitList.setAdapter(unitAdapter);

        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public synchronized void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                NBSEventTraceEngine.onItemClickEnter(v, pos, this);
                if (unitLoader != null) {
                    unitLoader.cancel();
                }
                unitLoader = new KnowledgeListLoader(SelectUnitAct.this, learnType);
                unitLoader.openUnit(pos, (Unit) unitAdapter.getItem(pos), (Unit) unitAdapter.getItem(0));
                NBSEventTraceEngine.onItemClickExit();
            }
        });

        noDataText = (TextView) findViewById(R.id.select_unit_no_data);
        noDataImage = (ImageView) findViewById(R.id.select_unit_no_data_img);
        noDataLayout = (LinearLayout) findViewById(R.id.select_unit_no_data_img_layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            if (requestCode == 1) {
                // Request code 1 returns the position to open, and pos defaults to 0 when the
                // extra is missing. The open then goes through the same cancel-and-replace step as
                // a row tap.
                int pos = data.getIntExtra("pos", 0);
                if (unitLoader != null) {
                    unitLoader.cancel();
                }
                unitLoader = new KnowledgeListLoader(this, learnType);
                unitLoader.openUnit(pos, unitAdapter.getItem(pos), unitAdapter.getItem(0));
            }
        }
    }

    /**
     * Dropdown with three filters. Each item stores a learnType and title pair, posts message 99
     * so the reload runs through the handler, and closes the popup.
     */
    private class FilterPopup extends PopupWindow {
        public FilterPopup(Context context) {
            super(context);
            View view = LayoutInflater.from(context).inflate(R.layout.act_error_collect_note_popwindow, null);

            TextView errorItem = (TextView) view.findViewById(R.id.act_error_collect_note_error_popwindow);
            TextView collectItem = (TextView) view.findViewById(R.id.act_error_collect_note_collect_popwindow);
            TextView noteItem = (TextView) view.findViewById(R.id.act_error_collect_note_note_popwindow);

            errorItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    learnType = "7";
                    title = "错题";
                    handler.sendEmptyMessage(99);
                    dismiss();
                    NBSEventTraceEngine.onClickEventExit();
                }
            });

            collectItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    learnType = "12";
                    title = "收藏";
                    handler.sendEmptyMessage(99);
                    dismiss();
                    NBSEventTraceEngine.onClickEventExit();
                }
            });

            noteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    learnType = "13";
                    title = "笔记";
                    handler.sendEmptyMessage(99);
                    dismiss();
                    NBSEventTraceEngine.onClickEventExit();
                }
            });

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outside touch and focus let a tap outside the popup close it. The transparent
            // background leaves the inflated layout's own appearance showing.
            setOutsideTouchable(true);
            setFocusable(true);

            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(view);
        }

        @Override
        public void showAsDropDown(View anchor) {
            // From Android N on, the height is set to the space between the anchor's bottom edge
            // and the bottom of the display. Example: a display 1920 px tall with the anchor
            // ending at 300 px gives a popup 1620 px tall.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Rect visibleFrame = new Rect();
                anchor.getGlobalVisibleRect(visibleFrame);
                int height = anchor.getResources().getDisplayMetrics().heightPixels - visibleFrame.bottom;
                setHeight(height);
            }
            super.showAsDropDown(anchor);
        }
    }

}
