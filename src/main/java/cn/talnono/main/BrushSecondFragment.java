/*
 * Shows the units of the current course as a list rated with stars, and when a unit is tapped it
 * checks membership and then loads a question paper for that unit. Each resume runs loadUnitList,
 * which rebuilds the shared units list behind the adapter. A tap stores the unit and starts a
 * chain: checkBuyMember, then loadLastPaper, then paperListener. That listener either calls
 * loadNewPaper or offers loadRecordPaper. The paper listeners parse a TestPaper into the App
 * singleton and open QuestionAct. MainAct.useNewPaper picks the endpoints and whether the question
 * screen is started for a result.
 */
package cn.talnono.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.question.UnitUtil;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;
import cn.talnono.pc.EightExamVip;
import cn.talnono.question.BaseQuestionFragment;
import cn.talnono.question.QuestionAct;
import cn.talnono.view.ChoiceListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.FormatUtil;
import util.HttpUtil;
import util.IpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that must live inside MainAct, because dialogs, toasts, loading and back navigation all
 * go through that host.
 */
public class BrushSecondFragment extends BaseQuestionFragment implements View.OnClickListener {


    private ListView listView;
    /**
     * Handed to the adapter by reference in setupList, so filling this list and calling
     * notifyDataSetChanged is what redraws the rows.
     */
    private ArrayList<Unit> units = new ArrayList<Unit>();
    private TextView titleView;
    public BrushSecondFragment.UnitAdapter adapter;
    /**
     * Null until the first tap; buildParams reads it to fill the unitid of every paper request.
     */
    private Unit selectedUnit;
    private MainAct mainActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mainActivity = (MainAct) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_brush_second, null);
        view.findViewById(R.id.brush_back).setOnClickListener(this);
        titleView = (TextView) view.findViewById(R.id.brush_name);
        listView = (ListView) view.findViewById(R.id.list_brush_second);
        // Must run after the findViewById calls above, since setupList uses titleView and
        // listView.
        setupList();

        return view;
    }

    private void setupList() {
        // Requires App's currentCourse to be set before this view is created; a null course would
        // throw here.
        titleView.setText(App.getInstance().currentCourse.getCourseName());
        adapter = new BrushSecondFragment.UnitAdapter(activityContext, R.layout.item_brushhome, units);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped unit goes into both this fragment and the App singleton before the
                // membership check, so later requests and screens see the same unit.
                BrushSecondFragment.this.selectedUnit = App.getInstance().currentUnit = (Unit) parent.getItemAtPosition(position);
                BrushSecondFragment.this.checkBuyMember();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.brush_back:
                mainActivity.goBack();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the accuracy stars after the user returns from the
        // question screen.
        loadUnitList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the session, user, course, a fixed source tag, the device IP, an empty begintime and
     * the current time as endtime. The time uses the pattern yyyy-MM-dd HH:mm:ss in the device's
     * default time zone.
     */
    private void loadUnitList() {
        HttpUtil.request("http://api.examapp.example/App/report/getunitlist.ashx", new HashMap<String, String>() {
            {
                put("sessionid", App.getUser(activityContext).getSessionid());
                put("uid", App.getUser(activityContext).getUid());
                put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
                put("from", "androidapp");
                put("ip", IpUtil.getIp());
                put("begintime", "");
                put("endtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The list is emptied first so each response replaces the previous units rather
                // than appending to them.
                units.clear();
                dismissLoading();
                // A detached fragment stops here, before touching views or calling base-class UI
                // helpers.
                if (!isAdded())
                    return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray unitList = jsonObject.optJSONArray("unitlist");
                    // Code 40051 reports an invalid session; the handler is called with the
                    // current session id, and parsing of the unit list still continues afterwards.
                    if (40051 == jsonObject.optInt("errcode")) {
                        onSessionInvalid(App.getUser(activityContext).getSessionid());
                    }
                    if (unitList != null) {
                        for (int i = 0; i < unitList.length(); i++) {
                            // With org.json, a missing title reads as an empty string, and a
                            // missing unitid or accuracy reads as 0.
                            String titleLines = unitList.optJSONObject(i).optString("title");
                            if (titleLines != null) {
                                //获得单元对象
                                Unit unit = new Unit();
                                unit.setTitle(titleLines);
                                unit.setUnitid(unitList.optJSONObject(i).optInt("unitid"));
                                unit.setAccuracy(unitList.optJSONObject(i).optInt("accuracy"));
                                //把单元对象添加到list集合中
                                units.add(unit);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On network failure the list keeps whatever it last showed, and only a toast is
                // shown.
                error.printStackTrace();
                showToast(R.string.network_error);
            }
        });
    }

    /**
     * Decides by the server's errcode. 0 goes straight to loadLastPaper. 1 with remainingtime
     * between 0 and 120 shows a dialog with the seconds left; for example, 45 shows "…45秒" with a
     * buy button and a free-trial button that continues. 1 with any other remainingtime, such as
     * 121 or -1, continues directly. Any other code shows the message with buy and cancel only.
     */
    private void checkBuyMember() {
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionid", App.getUser(activityContext).getSessionid());
        params.put("uid", App.getUser(activityContext).getUid());
        params.put("market", App.market);
        params.put("courseid", App.getInstance().currentCourse.getCourseId() + "");

        // The indicator started here is dismissed on every exit of both listeners below, including
        // JSON failures.
        showLoading(false);
        HttpUtil.request("http://api3.member-service.example:8080/member/isbuymember", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    dismissLoading();
                    JSONObject jsonObject = new JSONObject(response);
                    int errcode = jsonObject.optInt("errcode");
                    String errmsg = jsonObject.optString("errmsg");
                    int remainingtime = jsonObject.optInt("remainingtime");

                    if (errcode == 0) {
                        loadLastPaper();
                    } else if (errcode == 1) {
                        if (remainingtime <= 120 && remainingtime >= 0) {
                            mainActivity.showDialog("提示", errmsg + "时间还剩" + remainingtime + "秒", "购买课程", new ChoiceListView.DialogClickListener() {
                                @Override
                                public void onDialogClick(int which, View view) {
                                    // Opens the purchase screen with isBuy set to true; the paper
                                    // chain is not continued on this path.
                                    startActivity(new Intent(activityContext, EightExamVip.class).putExtra("isBuy", true));
                                }
                            }, "免费试用", new ChoiceListView.DialogClickListener() {
                                @Override
                                public void onDialogClick(int which, View view) {
                                    loadLastPaper();
                                }
                            });
                        } else {
                            loadLastPaper();
                        }
                    } else {
                        mainActivity.showDialog("提示", errmsg, "购买课程", new ChoiceListView.DialogClickListener() {
                            @Override
                            public void onDialogClick(int which, View view) {
                                startActivity(new Intent(activityContext, EightExamVip.class).putExtra("isBuy", true));
                            }
                        }, "取消", null);
                    }
                } catch (JSONException e) {
                    dismissLoading();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoading();
                error.printStackTrace();
            }
        });
    }

    /**
     * Handles the last-paper lookup. A paperid of "0" means there is no earlier record, so a fresh
     * paper is loaded at once. Any other id asks whether to import the last session: confirm loads
     * that record, cancel loads a new paper. A non-zero errcode only shows errmsg.
     */
    private Response.Listener<String> paperListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Dismisses the host activity's loading indicator rather than the fragment's.
            mainActivity.dismissLoading();
            try {
                JSONObject jsonObject = new JSONObject(response);
                int errcode = jsonObject.optInt("errcode");
                String errmsg = jsonObject.optString("errmsg");

                if (errcode == 0) {
                    // Declared final so the dialog callbacks can capture it; a missing paperid
                    // reads as an empty string, which is not "0" and so leads to the dialog.
                    final String paperId = jsonObject.optString("paperid");
                    if (paperId.equals("0")) {
                        loadNewPaper();
                    } else {
                        // When FormatUtil.isFastClick reports a repeated tap, no dialog is shown
                        // and the chain stops here.
                        if (!FormatUtil.isFastClick()) {
                            Resources resources = mainActivity.getResources();
                            mainActivity.showDialog(resources.getString(R.string.app_alert), "是否导入最近一次的学习记录？", resources.getString(R.string.app_confirm), new ChoiceListView.DialogClickListener() {
                                @Override
                                public void onDialogClick(int which, View view) {
                                    loadRecordPaper(paperId);
                                }
                            }, resources.getString(R.string.app_cancel), new ChoiceListView.DialogClickListener() {
                                @Override
                                public void onDialogClick(int which, View view) {
                                    loadNewPaper();
                                }
                            });
                        }
                    }
                } else {
                    mainActivity.showToast(errmsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Handles a restored paper. The parsed paper always overwrites App.testPaper, even when
     * parsing yields null, before the question count is checked.
     */
    private Response.Listener<String> recordListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            dismissLoading();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // As in loadUnitList, an invalid session is reported but the paper is still parsed
                // below.
                if (40051 == jsonObject.optInt("errcode")) {
                    mainActivity.onSessionInvalid(App.getUser(activityContext).getSessionid());
                }
                // Both branches parse the same way. The new-paper mode starts QuestionAct plainly
                // with isAnalysisMode false. The other mode uses request code 1 through
                // mainActivity, so the result reaches MainAct and not this fragment.
                if (MainAct.useNewPaper) {
                    App app = App.getInstance();
                    TestPaper testPaper = TestPaper.parse(jsonObject);
                    app.testPaper = testPaper;
                    if (testPaper != null && testPaper.getQuestionList().size() > 0) {
                        Intent intent = new Intent(activityContext, QuestionAct.class);
                        intent.putExtra("isAnalysisMode", false);
                        intent.putExtra("learnType", "31");
                        mainActivity.startActivity(intent);
                    } else {
                        mainActivity.showToast("当前章节暂无试题");
                    }
                } else {
                    App app = App.getInstance();
                    TestPaper testPaper = TestPaper.parse(jsonObject);
                    app.testPaper = testPaper;
                    if (testPaper != null && testPaper.getQuestionList().size() > 0) {
                        Intent intent = new Intent(activityContext, QuestionAct.class);
                        intent.putExtra("learnType", "31");
                        mainActivity.startActivityForResult(intent, 1);
                    } else {
                        mainActivity.showToast("当前章节暂无试题");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mainActivity.showToast(R.string.unknown_json);
            }
        }
    };
    /**
     * Same as recordListener but without the session check; in the older mode it also raises
     * App.newPaper, and only when the paper has questions.
     */
    private Response.Listener<String> newPaperListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            dismissLoading();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (MainAct.useNewPaper) {
                    App app = App.getInstance();
                    TestPaper testPaper = TestPaper.parse(jsonObject);
                    app.testPaper = testPaper;
                    if (testPaper != null && testPaper.getQuestionList().size() > 0) {
                        Intent intent = new Intent(activityContext, QuestionAct.class);
                        intent.putExtra("isAnalysisMode", false);
                        intent.putExtra("learnType", "31");
                        mainActivity.startActivity(intent);
                    } else {
                        mainActivity.showToast("当前章节暂无试题");
                    }
                } else {
                    App app = App.getInstance();
                    TestPaper testPaper = TestPaper.parse(jsonObject);
                    app.testPaper = testPaper;
                    if (testPaper != null && testPaper.getQuestionList().size() > 0) {
                        App.getInstance().newPaper = true;
                        Intent intent = new Intent(activityContext, QuestionAct.class);
                        intent.putExtra("learnType", "31");
                        mainActivity.startActivityForResult(intent, 1);
                    } else {
                        mainActivity.showToast("当前章节暂无试题");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mainActivity.showToast(R.string.unknown_json);
            }

        }
    };

    /**
     * Row adapter using the view-holder pattern: inflated rows keep their widget references in the
     * view tag so recycled rows skip findViewById.
     */
    public class UnitAdapter extends ArrayAdapter<Unit> {

        /**
         * Kept so getView can inflate the same row layout passed to the constructor.
         */
        int layoutRes;

        public UnitAdapter(Context context, int resource, List<Unit> objects) {
            super(context, resource, objects);
            layoutRes = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitViewHolder holder = null;
            // A new row is inflated only when the list offers no recycled view.
            if (convertView == null) {
                holder = new BrushSecondFragment.UnitAdapter.UnitViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.floor);
                holder.ratingBar = (RatingBar) convertView.findViewById(R.id.star1);
                convertView.setTag(holder);
            }
            // Read back from the tag for both fresh and recycled rows, so the code below handles
            // both the same way.
            holder = (BrushSecondFragment.UnitAdapter.UnitViewHolder) convertView.getTag();
            Unit item = getItem(position);
            String title = item.getTitle();
            title = title.replace("", "").replace("", "");
            holder.titleView.setText(title);

            //根据正确率设置星星
            int accuracy = item.getAccuracy();
            // Maps a percentage to stars in bands of 20. At or below 0 gives 0 stars, 1–19 gives
            // 1, 20–39 gives 2, 40–59 gives 3 and 60–79 gives 4. Anything from 80 up, including
            // values over 100, gives 5. For example, 45 gives 3 stars.
            if (accuracy <= 0) {
                holder.ratingBar.setRating(0);
            } else if (accuracy > 0 && accuracy < 20) {
                holder.ratingBar.setRating(1);
            } else if (20 <= accuracy && accuracy < 40) {
                holder.ratingBar.setRating(2);
            } else if (40 <= accuracy && accuracy < 60) {
                holder.ratingBar.setRating(3);
            } else if (60 <= accuracy && accuracy < 80) {
                holder.ratingBar.setRating(4);
            } else {
                holder.ratingBar.setRating(5);
            }
            return convertView;
        }

        class UnitViewHolder {
            private TextView titleView;
            private RatingBar ratingBar;
        }
    }

    private void loadLastPaper() {
        // Asks the server for the id of the most recent paper on the selected unit. On network
        // failure a "no questions in this chapter" toast is shown.
        HttpUtil.request("http://api.examapp.example/App/getlastpaper.ashx", buildParams(), paperListener, new PaperErrorListener("当前章节暂无试题"));
    }

    /**
     * Builds a new map on every call, so the isorder or paperid that callers add never leak into
     * other requests. Type "31" matches the learnType passed to QuestionAct.
     */
    private HashMap<String, String> buildParams() {
        return new HashMap<String, String>() {
            {
                put("sessionid", App.getUser(activityContext).getSessionid());
                put("uid", App.getUser(activityContext).getUid());
                put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
                // Depends on selectedUnit, so this must only run after a row has been tapped.
                put("unitid", UnitUtil.getUnitId("", selectedUnit));
                put("type", "31");
                put("videosource", "");
            }
        };
    }

    private void loadNewPaper() {
        HashMap<String, String> params = buildParams();
        // Reads the static position chosen on BrushHomeFragment: 1 requests ordered questions
        // ("1"), and every other value, including 0, requests random order ("0").
        switch (BrushHomeFragment.selectedPosition) {
            default://随机
                params.put("isorder", "0");
                break;
            case 1://顺序
                params.put("isorder", "1");
                break;
        }

        // Non-cancelable loading that newPaperListener or PaperErrorListener dismisses.
        showLoading("正在为您私人定制题库", false);
            // Both endpoints share the same params and newPaperListener; only the URL depends on
            // the mode flag.
            if (MainAct.useNewPaper) {
                HttpUtil.request("http://api.examapp.example/App/loadpaper/loadnewpaper.ashx", params, newPaperListener, new PaperErrorListener());

            } else {
                HttpUtil.request("http://localapi.examapp.example/App/loadpaper/loadinit_v3.2.ashx", params, newPaperListener, new PaperErrorListener());
            }
    }

    private void loadRecordPaper(String paperId) {
        HashMap<String, String> params = buildParams();
        // The common params plus the id returned by the last-paper lookup, so the server can
        // restore that session.
        params.put("paperid", paperId);

        showLoading("正在为您私人定制题库", false);
        if (MainAct.useNewPaper) {
            HttpUtil.request("http://api.examapp.example/App/loadpaper/loadrecordpaper.ashx", params, recordListener, new PaperErrorListener());
        } else {
            HttpUtil.request("http://api.examapp.example/App/loadinitbylid_v2.ashx", params, recordListener, new PaperErrorListener());
        }
    }

    /**
     * Error handler shared by the paper requests. It closes both the activity's and the fragment's
     * loading indicators, because requests are started under either one.
     */
    class PaperErrorListener implements Response.ErrorListener {

        private String message;

        public PaperErrorListener(String message) {
            this.message = message;
        }

        /**
         * With no message, a failure closes the loading indicators and logs the error without any
         * toast.
         */
        public PaperErrorListener() {
            this(null);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mainActivity.dismissLoading();
            dismissLoading();
            // TextUtils.isEmpty treats both null and empty as no message, so only a real text is
            // shown.
            if (!TextUtils.isEmpty(message)) {
                mainActivity.showToast(message);
            }
            error.printStackTrace();
        }
    }
}
