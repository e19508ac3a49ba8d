/*
 * Lets the user pick classes across several courses and send them as one order. loadCourses builds
 * Course objects with their child classes and binds CourseAdapter; each expanded row holds a grid
 * driven by ClassAdapter. Taps in the grid change three shared fields together: selectedClasses,
 * selectedKeyByCourseId and totalPrice. The check button posts them, and a successful reply goes
 * through uiHandler to handleMessage, which starts PalyAct with request code 1.
 */
package cn.talnono.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Classes;
import cn.talnono.domain.ClassesWrapper;
import cn.talnono.domain.Course;
import cn.talnono.main.BaseActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import util.HttpUtil;
import util.PriceFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the courses from the "exam" JSON extra. Each course expands into a grid of its classes,
 * and at most one class per course can be selected. "btn_check" posts the selection to buycourse,
 * then opens the pay screen.
 */
public class ClassesListAct extends BaseActivity {
    private ListView courseListView;

    private TextView totalPriceView, detailButton;
    /**
     * Selected classes keyed by "CourseName(ClassTitle)". Two classes whose course name and title
     * match share one key.
     */
    private HashMap<String, Classes> selectedClasses = new HashMap<String, Classes>();
    /**
     * Running sum of the prices in selectedClasses, kept in step by each add and remove in
     * ClassAdapter's click handler.
     */
    private double totalPrice = 0.;
    /**
     * Maps a course id to the key of that course's selected class. This is what limits a course to
     * one pick, because a new pick first removes the key stored here.
     */
    private Map<Integer, String> selectedKeyByCourseId = new HashMap<Integer, String>();
    /**
     * Set from the "isNeedResult" extra in loadCourses and forwarded to the pay screen as
     * "isSingleBuy".
     */
    private boolean needResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance(this);
        initViews();
        // loadCourses must run after initViews, because it looks up the course list view in the
        // layout that initViews sets.
        loadCourses();
    }

    private void initViews() {
        setContentView(R.layout.activity_classes_list);
        totalPriceView = (TextView) findViewById(R.id.total_price);
        detailButton = (TextView) findViewById(R.id.btn_classes_detail);

        findViewById(R.id.btn_check).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // The loading indicator goes up before the empty check. The empty-selection branch
                // and both response listeners take it down again.
                showLoading(false);
                if (selectedClasses.size() > 0) {
                    // The body is built from the selected values. HashMap order is unspecified, so
                    // item order in "list" may differ from tap order.
                    Iterator it = selectedClasses.keySet().iterator();
                    List<Classes> list = new ArrayList<Classes>();
                    while (it.hasNext()) {
                        list.add(selectedClasses.get(it.next()));
                    }
                    try {
                        JSONObject json = new JSONObject();
                        json.put("sessionid", App.getInstance(context)
                                .getSessionid());
                        json.put("uid", App.getInstance(context).getUid());
                        JSONArray ja = new JSONArray();
                        JSONObject jo;
                        // Each item carries its parent course's name, id and category, which is
                        // why loadCourses sets the parent on every class.
                        for (Classes classes : list) {
                            jo = new JSONObject();
                            jo.put("coursename", classes.getParent()
                                    .getCourseName());
                            jo.put("courseid", classes.getParent()
                                    .getCourseId());
                            jo.put("categoryid", classes.getParent().getCategoryid());
                            jo.put("coursetype", classes.getCoursetype());
                            jo.put("price", PriceFormatter.format(classes.getPrice()));
                            jo.put("studytime", classes.getXueshi());
                            ja.put(jo);
                        }
                        // totalprice is the running sum, not recomputed here; picks of 100 and 150
                        // give 250.
                        json.put("totalprice", PriceFormatter.format(totalPrice));
                        json.put("list", ja);
                        HttpUtil.postJson("http://api2.service.example/Api/buycourse.ashx", json,
                                new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject jsonObj) {
                                        // 解释响应
                                        int errcode = jsonObj
                                                .optInt("errcode");
                                        String errmsg = jsonObj
                                                .optString("errmsg");
                                        if (errcode == 0) {
                                            // errcode 0 passes the whole reply to uiHandler as
                                            // message 0, so the pay screen is started from
                                            // handleMessage rather than inside the listener.
                                            uiHandler.obtainMessage(0, jsonObj)
                                                    .sendToTarget();
                                        } else {
                                            showToast(errmsg);
                                        }
                                        hideLoading();
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        hideLoading();
                                        showToast(R.string.network_error);
                                        error.printStackTrace();
                                    }
                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no selection, a prompt is shown and nothing is sent.
                    showToast("\u4f60\u8fd8\u6ca1\u6709\u9009\u4e2d\u4efb\u4f55\u73ed\u578b");
                    hideLoading();
                }

                NBSEventTraceEngine.onClickEventExit();
            }
        });
        detailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                Intent intent = new Intent(ClassesListAct.this,
                        ClassesDetailAct.class);
                // The detail screen gets a new list of the current selection wrapped in
                // ClassesWrapper; later picks here do not change that list.
                ArrayList<Classes> list = new ArrayList<Classes>(selectedClasses.values());
                ClassesWrapper wrapper = new ClassesWrapper();
                wrapper.setList(list);
                intent.putExtra("classesWrapper", wrapper);
                startActivity(intent);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            // Message 0 carries the buycourse reply. orderprice is read with optDouble, so a
            // missing field gives NaN.
            JSONObject jo = (JSONObject) msg.obj;
            String orderguid = jo.optString("orderguid");
            String orderid = jo.optString("orderid");
            double orderprice = jo.optDouble("orderprice");
            Intent intent = new Intent(context, PalyAct.class);
            intent.putExtra("orderguid", orderguid);
            intent.putExtra("orderid", orderid);
            intent.putExtra("orderprice", orderprice);

            // The packages list is rebuilt from selectedClasses at this moment. It matches what
            // was posted only if the selection did not change between the tap and the reply.
            Iterator<String> it = selectedClasses.keySet().iterator();
            List<Classes> list = new ArrayList<Classes>();
            while (it.hasNext()) {
                list.add(selectedClasses.get(it.next()));
            }
            intent.putExtra("packages", (Serializable) list);
            intent.putExtra("isSingleBuy", needResult);
            // Request code 1 is the one onActivityResult checks.
            startActivityForResult(intent, 1);
            break;

        default:
            break;
        }
        super.handleMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the pay screen, including a cancel, is passed to the caller, and this
        // screen closes.
        if (requestCode == 1) {
            setResult(resultCode);
            finish();
        }
    }

    private void loadCourses() {
        // Read before parsing, so the flag is set even when the JSON fails.
        needResult = getIntent().getBooleanExtra("isNeedResult", false);
        String ex = getIntent().getStringExtra("exam");
        try {
            // The "exam" extra is a JSON string whose "courselist" array gives the courses. A
            // parse failure is only printed, and the list is left without an adapter because
            // setAdapter is inside the try.
            JSONArray ja = NBSJSONObjectInstrumentation.init(ex).optJSONArray("courselist");
            Course course;
            List<Course> list = new ArrayList<Course>();
            for (int i = 0; i < ja.length(); i++) {
                course = new Course();
                JSONObject jo = ja.optJSONObject(i);
                course.setCategoryid(jo.optString("categoryid"));
                course.setCourseId(jo.optInt("id"));
                course.setCourseName(jo.optString("title"));

                JSONArray pa = jo.optJSONArray("package");
                // A missing or empty "package" array keeps whatever packages a new Course starts
                // with; otherwise they are cleared and replaced.
                if (pa != null && pa.length() > 0) {
                    course.getPackages().clear();
                    for (int j = 0; j < pa.length(); j++) {
                        Classes classes = Classes.parse(pa.optJSONObject(j));
                        // Each class points back to its course. The selection key, the order body
                        // and the detail rows all reach the course through getParent.
                        classes.setParent(course);
                        course.getPackages().add(classes);
                    }
                }

                list.add(course);
            }
            courseListView = (ListView) findViewById(R.id.list_course);
            courseListView.setAdapter(new CourseAdapter(context,
                    list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 班型列表适配器
     */
    public class ClassAdapter extends ArrayAdapter<Classes> {
        public ClassAdapter(Context context, List<Classes> classes) {
            super(context, 0, classes);
        }

        @Override
        public View getView(final int position, View view, ViewGroup group) {
            // A recycled cell keeps its TextView in the tag, so only a new cell calls
            // findViewById.
            View itemView = view;
            TextView checkTitle;
            if (itemView == null) {
                itemView = LayoutInflater.from(context).inflate(
                        R.layout.item_course_grid, null);
                checkTitle = (TextView) itemView.findViewById(R.id.check_title);
                itemView.setTag(checkTitle);
            } else {
                checkTitle = (TextView) itemView.getTag();
            }

            final Classes item = getItem(position);
            checkTitle.setText(item.getTitle());

            boolean isOpen = item.getOpen();
            // The selection key: course "Math" with class "A" gives "Math(A)". The same string
            // decides the cell's colour below.
            final String title = item.getParent().getCourseName() + "("
                    + item.getTitle() + ")";
            // Closed classes get the grey of a new cell, and a recycled cell's listener is cleared.
            checkTitle.setOnClickListener(null);
            if (isOpen) {
                // Open classes are blue when selected and the normal colour otherwise, so the
                // colour follows selectedClasses on every rebind.
                if (selectedClasses.containsKey(title)) {
                    checkTitle.setTextColor(getResources().getColor(
                            R.color.lbl_blue));
                } else {
                    checkTitle.setTextColor(getResources().getColor(
                            R.color.class_title_nor));
                }

                checkTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTraceEngine.onClickEventEnter(v, this);
                        // key is this course's current pick, or null when there is none;
                        // TextUtils.equals accepts null.
                        String key = selectedKeyByCourseId.get(item.getParent()
                                .getCourseId());
                        // Example with classes A at 100 and B at 150 in one course. Tapping A with
                        // nothing picked stores A and makes the total 100. Tapping B removes A
                        // (total 0) and then adds B (total 150). Tapping B again removes it and
                        // the course entry, leaving 0.
                        if (TextUtils.equals(title, key)) { // 当前点击的班型已经被选中，则删除选择
                            Classes cl = selectedClasses.remove(key);
                            totalPrice -= cl.getPrice();
                            selectedKeyByCourseId.remove(item.getParent().getCourseId());
                        } else { // 选中当前班型或切换班型
                            // When key is null, containsKey is false, so a first pick skips the
                            // removal.
                            if (selectedClasses.containsKey(key)) { // 该科目已选班型
                                Classes cl = selectedClasses.remove(key);
                                totalPrice -= cl.getPrice();
                            }
                            selectedClasses.put(title, item);
                            selectedKeyByCourseId.put(item.getParent().getCourseId(), title);
                            totalPrice += item.getPrice();
                        }
                        // Only this grid is refreshed. The previous pick of the same course sits
                        // in this grid too, so its colour updates at the same time.
                        ClassAdapter.this.notifyDataSetChanged();
                        // Shows the raw double, for example 250.0, not the PriceFormatter value
                        // used in the request.
                        totalPriceView.setText("" + totalPrice);
                        NBSEventTraceEngine.onClickEventExit();
                    }
                });
            } else {
                // Closed classes get the hint colour and no listener, so they cannot be picked.
                checkTitle.setTextColor(getResources().getColor(R.color.text_hint));
            }
            return itemView;
        }
    }

    /**
     * 科目列表适配器
     */
    class CourseAdapter extends ArrayAdapter<Course> {
        /**
         * Expanded state per row position, all false at start. Unlike the CheckBox state, it
         * survives view recycling.
         */
        private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

        public CourseAdapter(Context context, List<Course> courses) {
            super(context, 0, courses);
            for (int i = 0; i < courses.size(); i++) {
                checkedStates.put(i, false);
            }
        }

        @Override
        public View getView(final int position, View view, ViewGroup group) {
            View itemView = view;
            CourseViewHolder holder;
            if (itemView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_course,
                        null);
                holder = new CourseViewHolder();
                holder.checkBox = (CheckBox) itemView
                        .findViewById(R.id.check_title);
                holder.gridContainer = itemView.findViewById(R.id.lyt_gridView);
                holder.grid = (GridView) itemView.findViewById(R.id.gridView);
                itemView.setTag(holder);
            } else {
                holder = (CourseViewHolder) itemView.getTag();
            }

            final Course item = getItem(position);
            holder.checkBox.setText(item.getCourseName());

            // A new ClassAdapter is built on each bind. Selection is not lost, because it lives in
            // the activity's fields rather than in the adapter.
            ClassAdapter adapter = new ClassAdapter(context, item.getPackages());
            holder.grid.setAdapter(adapter);

            // The listener is replaced before setChecked. On a recycled row, any change that
            // setChecked fires then writes to this position's entry and not to the row's previous
            // position.
            holder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean checked) {
                            checkedStates.put(position, checked);
                            // Refreshing the list makes getView apply the new state to the grid's
                            // visibility.
                            notifyDataSetChanged();
                        }
                    });
            // The state restored here is the same value that sets the grid visibility just below.
            holder.checkBox.setChecked(checkedStates.get(position));
            holder.gridContainer
                    .setVisibility(checkedStates.get(position) ? View.VISIBLE
                            : View.GONE);

            return itemView;
        }

        class CourseViewHolder {
            CheckBox checkBox;
            View gridContainer;
            GridView grid;
        }
    }
}
