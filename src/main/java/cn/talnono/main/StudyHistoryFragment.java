/*
 * Shows a paginated, pull-to-refresh list of the user's study records for the current course, and
 * opens a chosen record as a paper. Loading is lazy: the first time the fragment becomes visible
 * while attached, refreshHistory resets to page 1 and loadHistory posts the page request. Each
 * parsed StudyHistory is appended to a list that the adapter reads directly. Tapping a row
 * rebuilds the current Unit on App and fetches the paper from one of two endpoints, chosen by
 * MainAct.useRecordApi, storing it on App.testPaper. The fragment's "state" argument is sent with
 * the list request and also decides whether a tap opens the question screen or the report screen.
 */
package cn.talnono.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.StudyHistory;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;
import cn.talnono.question.BaseQuestionFragment;
import cn.talnono.question.QuestionAct;
import cn.talnono.question.ReportAct;
import cn.talnono.view.xlist.XListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import util.LogUtil;
import util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list fragment that is also the XListView listener, so a pull-down calls refreshHistory and a
 * pull-up calls loadMoreHistory.
 */
public class StudyHistoryFragment extends BaseQuestionFragment implements XListView.XListViewListener {

    private Unit unit;
    /**
     * The 1-based page number sent as pageindex; refresh resets it to 1 and load-more increments
     * it.
     */
    private int pageIndex;

    private XListView listView;
    private HistoryAdapter adapter;
    private TestPaper testPaper;
    /**
     * Set once the first automatic refresh starts, so later visibility changes do not reload and
     * discard the list.
     */
    private boolean loaded;
    /**
     * Shared with the adapter by reference: loadHistory appends to it and refreshHistory clears
     * it, and the adapter is then notified.
     */
    private List<StudyHistory> histories = new ArrayList<StudyHistory>();
    /**
     * The type of the last tapped record; it is sent as "type" and passed to the next screen as
     * "learnType".
     */
    private String learnType = "2";

    /**
     * Stores "state" in the arguments so it survives recreation; on tap, state 1 opens reports and
     * any other value opens questions.
     */
    public static StudyHistoryFragment newInstance(int state) {
        StudyHistoryFragment fragment = new StudyHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Starts the one-time load when the fragment is shown. The getActivity check skips it while
     * detached, because loadHistory needs the activity to look up the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!loaded && isVisibleToUser && getActivity() != null) {
            loaded = true;
            refreshHistory();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug("StudyHistoryFragment", "onCreate " + getArguments().getInt("state", -1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study_history, null);
        listView = (XListView) view.findViewById(R.id.list);
        adapter = new HistoryAdapter(getActivity(), histories);
        listView.setAdapter(adapter);
        // The empty image appears whenever the adapter has no rows, such as before the first
        // response. Load-more starts disabled and is enabled only when a response reports more
        // records than are held.
        listView.setEmptyView(view.findViewById(R.id.history_none_img));
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // Builds the request from the tapped record, and keeps the Unit on App for the
                // screen that opens next. For example, a record with unitid 7 sends unitid "7"
                // along with its paperid.
                StudyHistory history = (StudyHistory) parent.getItemAtPosition(position);
                learnType = history.getType();
                unit = new Unit();
                unit.setUnitid(history.getUnitid());
                unit.setTitle(history.getTitle());
                App.getInstance().currentUnit = unit;
                Map<String, String> params = new HashMap<>();
                params.put("sessionid", App.getUser(context).getSessionid());
                params.put("uid", App.getUser(context).getUid());
                params.put("paperid", history.getPaperid());
                params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
                params.put("type", learnType);
                params.put("unitid", String.valueOf(unit.getUnitid()));
                params.put("videosource", "aly");
                // The record branch starts the screen directly and passes isAnalysisMode or
                // reportPaperId. The other branch sets App.reportMode and starts the screen for a
                // result.
                if (MainAct.useRecordApi) {
                    HttpUtil.post("https://api.studyservice.example/App/loadpaper/loadrecordpaper.ashx", params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // An errcode of 40051 makes the fragment call relogin with the
                                // current session id and return, so no screen is opened.
                                if (40051 == jsonObject.optInt("errcode")) {
                                    relogin(App.getUser(context).getSessionid());
                                    return;
                                }

                                App app = App.getInstance();
                                app.testPaper = TestPaper.parse(jsonObject);
                                // A screen opens only for a parsed paper with at least one
                                // question; otherwise a toast says the unit has no questions yet.
                                if (app.testPaper != null && app.testPaper.getQuestionList().size() > 0) {
                                    // The default of 1 means a missing argument opens the report
                                    // screen; state 2, for example, gives practiceMode true and
                                    // opens QuestionAct.
                                    boolean practiceMode = getArguments().getInt("state", 1) != 1;
                                    Intent intent = new Intent();
                                    if (practiceMode) {
                                        intent.setClass(context, QuestionAct.class);
                                        intent.putExtra("isAnalysisMode", false);
                                    } else {
                                        intent.setClass(context, ReportAct.class);
                                        intent.putExtra("reportPaperId", app.testPaper.getPaperId());
                                    }
                                    intent.putExtra("learnType", learnType);
                                    startActivity(intent);
                                } else {
                                    showToast("当前章节暂无试题");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed body is sent to the handler as message 1000 with the
                                // unknown-JSON text, so the callback does not throw.
                                handler.obtainMessage(1000, getString(R.string.unknown_json)).sendToTarget();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            showToast(R.string.network_error);
                        }
                    });
                } else {
                    HttpUtil.post("https://api.studyservice.example/App/loadinitbylid_v2.ashx", params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (40051 == jsonObject.optInt("errcode")) {
                                    relogin(App.getUser(context).getSessionid());
                                    return;
                                }

                                App app = App.getInstance();
                                // The paper is kept both in this fragment's testPaper field and on
                                // App.
                                testPaper = TestPaper.parse(jsonObject);
                                app.testPaper = testPaper;
                                if (testPaper.getQuestionList().size() > 0) {
                                    boolean practiceMode = getArguments().getInt("state", 1) != 1;
                                    Intent intent = new Intent();
                                    if (practiceMode) {
                                        intent.setClass(context, QuestionAct.class);
                                    } else {
                                        intent.setClass(context, ReportAct.class);
                                    }
                                    intent.putExtra("learnType", learnType);
                                    // The flag that picked the activity class is stored in
                                    // App.reportMode before the activity starts.
                                    App.getInstance().reportMode = practiceMode;
                                    startActivityForResult(intent, 0);
                                } else {
                                    showToast("当前章节暂无试题");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.obtainMessage(1000, getString(R.string.unknown_json)).sendToTarget();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            showToast(R.string.network_error);
                        }
                    });
                }

                NBSEventTraceEngine.onItemClickExit();
            }

        });
        LogUtil.debug("StudyHistoryFragment", "onCreateView " + getArguments().getInt("state", -1));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the visibility check again now that the activity exists, which covers a hint that
        // was set to visible before attachment and skipped the load.
        setUserVisibleHint(getUserVisibleHint());
    }

    /**
     * 刷新
     */
    @Override
    public void refreshHistory() {
        // Resetting pageIndex makes the refresh fetch page 1, and clearing the list first means
        // the rows are empty until that page arrives.
        pageIndex = 1;
        histories.clear();
        loadHistory();
    }

    /**
     * 加载更多
     */
    @Override
    public void loadMoreHistory() {
        // Appends the next page to the existing rows, counting on refreshHistory having started
        // from page 1.
        pageIndex += 1;
        loadHistory();
    }

    /**
     * 加载练习或报告记录
     */
    private void loadHistory() {
        Map<String, String> params = new HashMap<>();
        params.put("sessionid", App.getUser(getActivity()).getSessionid());
        params.put("uid", App.getUser(getActivity()).getUid());
        params.put("courseid", "" + App.getInstance().currentCourse.getCourseId());
        // Sent with a default of 2 when the argument is missing, unlike the default of 1 used when
        // a row is tapped.
        params.put("state", "" + getArguments().getInt("state", 2));
        params.put("pageindex", "" + pageIndex);
        // Each successful page adds at most 10 rows, which the load-more check below relies on.
        params.put("pagesize", "10");
        HttpUtil.post("https://api.studyservice.example/App/studyhistory.ashx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both spinners stop on every response, whichever gesture started the request.
                listView.stopRefresh();
                listView.stopLoadMore();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any non-zero errcode leaves the list unchanged: 40051 triggers relogin, and
                    // other codes show errmsg.
                    int errcode = jsonObject.optInt("errcode");
                    String errmsg = jsonObject.optString("errmsg");
                    if (errcode == 0) {
                        //共多少条
                        int count = jsonObject.optInt("count");
                        //json数组
                        JSONArray vals = jsonObject.optJSONArray("val");
                        JSONObject valObject;
                        if (vals != null) {
                            // A missing "val" array adds no rows, but the adapter is still
                            // notified and load-more is still updated from count.
                            for (int i = 0; i < vals.length(); i++) {
                                //每条记录
                                valObject = vals.optJSONObject(i);
                                //Json转对象
                                Gson gson = new Gson();
                                // Each element is turned back into text and mapped onto
                                // StudyHistory by Gson, matching JSON keys to its fields.
                                StudyHistory history = gson.fromJson(valObject.toString(), StudyHistory.class);
                                histories.add(history);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Load-more stays enabled while the server total exceeds the rows held.
                        // For example, with count 25 it stays enabled after page 1 (10 rows) and
                        // page 2 (20 rows), and turns off after page 3 (25 rows).
                        listView.setPullLoadEnable(count > histories.size());
                    } else {
                        if (40051 == errcode) {
                            relogin(App.getUser(context).getSessionid());
                        } else {
                            ((BaseActivity) getActivity()).showError(errmsg);
                        }

                    }
                } catch (JSONException e) {
                    // A JSON parse failure shows the unknown-JSON message; any other exception
                    // shows its own message, or the generic unknown-error text if that message is
                    // empty.
                    e.printStackTrace();
                    ((BaseActivity) getActivity()).showError(R.string.unknown_json);
                } catch (Exception e) {
                    e.printStackTrace();
                    ((BaseActivity) getActivity()).showError(TextUtils.isEmpty(e.getMessage()) ? getString(R.string.unknown_error) : e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure also stops both spinners, and the error text falls back to
                // unknown_error when Volley supplies no message.
                listView.stopRefresh();
                listView.stopLoadMore();
                error.printStackTrace();
                ((BaseActivity) getActivity()).showError(TextUtils.isEmpty(error.getMessage()) ? getString(R.string.unknown_error) : error.getMessage());
            }
        });
    }

    /*Adapter,Holder*/
    public class HistoryAdapter extends ArrayAdapter<StudyHistory> {

        /**
         * Resource id 0 is passed because getView inflates its own row layout.
         */
        public HistoryAdapter(FragmentActivity context, List<StudyHistory> records) {
            super(context, 0, records);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated, with its two TextViews cached in a
            // ViewHolder tag, only when convertView is null.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_study_history, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.lbl_title);
                holder.createTimeView = (TextView) convertView.findViewById(R.id.lbl_createtime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            StudyHistory item = getItem(position);
            // Replaces the two bracketed category prefixes in the title with shorter labels
            // followed by " | "; titles without those prefixes are shown unchanged.
            String title = item.getTitle().replace("【通用与基础知识】", "基础知识 | ").replace("【岗位知识与专业技能】", "专业技能 | ");
            holder.titleView.setText(title);
            holder.createTimeView.setText("创建时间：" + item.getCreatetime());
            return convertView;
        }

        /**
         * Caches a row's two text views so recycled rows skip findViewById.
         */
        class ViewHolder {

            public TextView titleView;
            public TextView createTimeView;
        }
    }
}
