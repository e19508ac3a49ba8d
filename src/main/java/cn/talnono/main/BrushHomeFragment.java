/*
 * Drives the practice home screen, which shows the user's name, total answered count, a poster
 * banner and a grid of courses for the chosen exam. When the host activity is created, it resolves
 * the exam and course list from per-user SharedPreferences, or from a hard-coded default exam plus
 * a network fetch, and fills `courses`. refreshCourseList filters `courses` into
 * `displayedCourses`, which backs the grid adapter. Each resume reloads the answer count and the
 * posters; posters reach the banner through the Handler's message 1. Tapping a course stores it as
 * current and opens a CourseDialog, whose choice returns through onPositionSelected, while the
 * last grid cell opens another screen whose OK result reloads the course list.
 */
package cn.talnono.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.AppPoster;
import cn.talnono.domain.Course;
import cn.talnono.domain.Exam;
import cn.talnono.pc.PendingCourse;
import cn.talnono.question.BaseQuestionFragment;
import cn.talnono.view.CourseDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.yyydjk.library.BannerLayout;

import net.CourseStore;
import util.HttpUtil;
import util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述 刷题主页
 */
public class BrushHomeFragment extends BaseQuestionFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        CourseDialog.OnPositionSelectListener {
    /**
     * Banner view that showBanner fills with the poster image URLs.
     */
    BannerLayout bannerLayout;
    /**
     * Assigned only in onActivityCreated, so the item click listener and the preference listener
     * rely on that having run first.
     */
    private SharedPreferences userPrefs;//用户的sharedPrefernces
    /**
     * Opened from the file "exameTitle", whose key of the same name receives the default exam
     * title written in onActivityCreated.
     */
    private SharedPreferences examPrefs;//上次选择考试的sharedpreferences
    /**
     * Cast from getActivity in onCreate, so attaching this fragment to any other activity type
     * throws ClassCastException.
     */
    private MainAct mainAct;
    private TextView userNameView;
    private TextView answerCountView;
    private TextView posterTextView;
    public GridView brushGrid;//刷题页面的gridview
    public CourseAdapter courseAdapter;
    /**
     * Static, so the parsed exam is shared by every instance and outlives the fragment; it is set
     * in onActivityCreated.
     */
    public static Exam exam;
    /**
     * Every course parsed from the cache or the network, ending with the placeholder entry; the
     * grid never shows it directly, only through displayedCourses.
     */
    private List<Course> courses = new ArrayList<>();
    /**
     * Parallel to posterUrls: index i in both lists comes from the same JSON entry.
     */
    private List<AppPoster> posters = new ArrayList<>();

    /**
     * Image URLs in response order; showBanner passes this list to bannerLayout.
     */
    final List<String> posterUrls = new ArrayList<>();
    /**
     * Backs courseAdapter; refreshCourseList clears and refills this same list object, so the
     * adapter sees the change after notifyDataSetChanged.
     */
    private List<Course> displayedCourses = new ArrayList<>();
    /**
     * Set on item click and when a saved or pending course is restored; writes go through
     * mainAct.brushHomeFragment.
     */
    public Course selectedCourse;
    /**
     * Numeric course id to select automatically after the next refreshCourseList; empty means
     * nothing is pending.
     */
    public String pendingCourseId = "";
    /**
     * loadPosters sends what 1 once parsing ends, so showBanner runs on a later pass of the main
     * looper; other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    showBanner();
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };


    /**
     * Static and shared across instances; onPositionSelected writes it before calling
     * mainAct.showSelectedCourse.
     */
    public static int selectedPosition = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainAct = (MainAct) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no parent applies layout params to the root element of
        // act_brush_home.
        View root = inflater.inflate(R.layout.act_brush_home, null);
        userNameView = (TextView) root.findViewById(R.id.user_name);
        answerCountView = (TextView) root.findViewById(R.id.user_answer_number);
        posterTextView=(TextView)root.findViewById(R.id.banner_poster);
        brushGrid = (GridView) root.findViewById(R.id.gridview_brush);
        bannerLayout = (BannerLayout) root.findViewById(R.id.banner);

        // Must follow the view lookups above, because it writes userNameView and attaches the
        // adapter to brushGrid.
        setupCourseList();
        return root;
    }

    /**
     * Requests the poster list with an empty parameter map; on success it rebuilds posterUrls and
     * posters from the "list" array and posts message 1.
     */
    private void loadPosters(){
        HashMap<String, String> map = new HashMap<String, String>();
        HttpUtil.request("http://api3.examservice.example:8080/appad/getlist", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both lists are cleared before the isAdded check, so a response arriving after
                // detachment still empties them.
                posterUrls.clear();
                posters.clear();
                hideProgress();
                if (isAdded()) {
                    try {
                        JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                        JSONArray dataJsonArrays = jsonObject.optJSONArray("list");
                        int errCode = jsonObject.optInt("errcode");
                        // Errcode 40051 hands the session id to handleSessionExpired, but parsing
                        // continues and any list in the same response is still used.
                        if (40051 == errCode) {
                            handleSessionExpired(App.getUser(context).getSessionid());
                        }
                        if (dataJsonArrays != null && dataJsonArrays.length() > 0) {

                            for (int i = 0; i < dataJsonArrays.length(); i++) {
                                AppPoster poster=new AppPoster();
                                poster.setTitle(dataJsonArrays.optJSONObject(i).optString("title"));
                                poster.setLink(dataJsonArrays.optJSONObject(i).optString("link"));
                                poster.setImglink(dataJsonArrays.optJSONObject(i).optString("imglink"));
                                // The same imglink value is stored twice: in the AppPoster and in
                                // posterUrls for the banner.
                                posterUrls.add(dataJsonArrays.optJSONObject(i).optString("imglink"));
                                posters.add(poster);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sent even after an exception, so the banner shows whatever entries were
                    // added before the failure, possibly none.
                    handler.sendEmptyMessage(1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // A network failure leaves the earlier poster lists and the banner as they were.
                showToast(R.string.network_error);
            }
        });

    }

    /*设置课程列表的适配器和点击事件*/
    private void setupCourseList() {
        userNameView.setText(App.getUser(context).getLinkman());
        // The adapter holds displayedCourses itself, so later refills of that list need only
        // notifyDataSetChanged.
        courseAdapter = new CourseAdapter(context, R.layout.item_brush, displayedCourses);
        brushGrid.setAdapter(courseAdapter);
        brushGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                Course course = (Course) parent.getItemAtPosition(position);
                Log.d(BrushHomeFragment.this.tag, "onItemClick: " + course.getCourseName());
                // The last cell holds the placeholder course the loaders append, so it opens
                // BrushHomeAct with request code 1, which onActivityResult matches. With 5 cells,
                // position 4 opens the screen and positions 0 to 3 select a course.
                if (brushGrid.getCount() - 1 == position) {
                    Intent intent = new Intent(context, BrushHomeAct.class);
                    startActivityForResult(intent, 1);
                } else {
                    // Updates the instance the activity holds as brushHomeFragment, along with the
                    // app-wide current course.
                    BrushHomeFragment homeFragment = mainAct.brushHomeFragment;
                    App.getInstance().currentCourse = course;
                    homeFragment.selectedCourse = course;
                    SharedPreferences.Editor editor = userPrefs.edit();
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    // For a non-null Gson the instanceof test is always true, so the
                    // NBSGsonInstrumentation.toJson branch runs; commit writes curCourse before
                    // the dialog opens, and the change callback ignores this key.
                    editor.putString("curCourse", !(gson instanceof com.google.gson.Gson) ? gson.toJson(course, Course.class) : NBSGsonInstrumentation.toJson(gson, course, Course.class)).commit();
                    CourseDialog dialog=new CourseDialog(mainAct);
                    // Choices made in the dialog come back through onPositionSelected.
                    dialog.setOnPositionSelectListener(BrushHomeFragment.this);
                    dialog.show();
                }
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The file name includes the uid, so the cached exam, course list and current course are
        // kept separately for each account.
        final String preferenceFile = "user_" + App.getUser(mainAct).getUid();
        examPrefs = mainAct.getSharedPreferences("exameTitle", Context.MODE_PRIVATE);
        userPrefs = mainAct.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
        // Registered before the commits below, so those writes can also reach
        // onSharedPreferenceChanged, which acts only on key mycourse.
        userPrefs.registerOnSharedPreferenceChangeListener(this);
        String examJson = userPrefs.getString("default_exam", null);
        LogUtil.debug("default_examdefault_exam", examJson);
        // When LogInActivity.isSinaEnabled is set, the stored exam and course list are blanked and
        // the default exam with id 1220 is used; resetting the flag makes this happen once each
        // time it is set.
        if (LogInActivity.isSinaEnabled) {
            userPrefs.edit().putString("default_exam", "").commit();
            userPrefs.edit().putString("courseList", "").commit();
            examPrefs.edit().putString("exameTitle", "建筑八大员岗位资格考试").commit();
            examJson = "{'id':'1220','smallclass':[],'title':'建筑八大员岗位资格考试'}";
            LogInActivity.isSinaEnabled = false;
        } else if (TextUtils.isEmpty(examJson)) {
            examJson = "{'id':'1220','smallclass':[],'title':'建筑八大员岗位资格考试'}";
            userPrefs.edit().putString("courseList", "").commit();
            examPrefs.edit().putString("exameTitle", "建筑八大员岗位资格考试").commit();
        }
        if (!TextUtils.isEmpty(examJson)) {
            Gson gson = new Gson();
            // Gson's fromJson(String) reads leniently, which lets it accept the single-quoted
            // default JSON above.
            exam = !(gson instanceof Gson) ? gson.fromJson(examJson, Exam.class) : NBSGsonInstrumentation.fromJson(gson, examJson, Exam.class);

            // A non-empty cached list is parsed locally; an empty or missing one is fetched over
            // the network instead.
            String courseListJson = userPrefs.getString("courseList", null);
            if (!TextUtils.isEmpty(courseListJson)) {
                try {
                    JSONArray arrayCourseList = NBSJSONArrayInstrumentation.init(courseListJson);
                    if (arrayCourseList.length() > 0) {
                        // Runs one step past the array end, and the last step builds the "添加更多"
                        // placeholder (state 1, id 1220) that the grid's last cell depends on. For
                        // a 3-entry array, i runs from 0 to 3 and courses gains 4 items.
                        for (int i = 0; i < arrayCourseList.length() + 1; i++) {
                            Course course = new Course();
                            JSONObject object = arrayCourseList.optJSONObject(i);
                            if (i < arrayCourseList.length()) {
                                // Entries whose state is not 1 are still added, as new Course
                                // objects with no fields set.
                                if (object.optInt("state") == 1) {
                                    course.setState(object.optInt("state"));
                                    // Cached entries read the key "id", whereas loadCourseList
                                    // reads "courseid" from the network response.
                                    course.setCourseId(object.optInt("id"));
                                    course.setCourseName(object.optString("title"));
                                }
                            } else {
                                course.setState(1);
                                course.setCourseId(1220);
                                course.setCourseName("添加更多");
                            }
                            courses.add(course);
                        }
                        // Writes the same parsed array back under courseList.
                        userPrefs.edit().putString("courseList", !(arrayCourseList instanceof JSONArray) ? arrayCourseList.toString() : NBSJSONArrayInstrumentation.toString(arrayCourseList)).commit();
                        // Hides progress only when the cached array had entries.
                        hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also runs when the cached text failed to parse; the grid then shows whatever
                // courses already held.
                refreshCourseList();
            } else {
                loadCourseList();
            }
        } else {
            refreshCourseList();
        }
        // Restores the current course. A set PendingCourse.course overrides the saved curCourse
        // and is saved in its place; otherwise the saved course is used as it is.
        String curCourseJson = userPrefs.getString("curCourse", null);
        Course c = null;
        try {
            if (!TextUtils.isEmpty(curCourseJson)) {
                Gson gson = new Gson();
                c = !(gson instanceof Gson) ? gson.fromJson(curCourseJson, Course.class) : NBSGsonInstrumentation.fromJson(gson, curCourseJson, Course.class);
                if (PendingCourse.course != null) {
                    c = PendingCourse.course;
                }
                BrushHomeFragment homeFragment = mainAct.brushHomeFragment;
                App.getInstance().currentCourse = c;
                homeFragment.selectedCourse = c;
                if (PendingCourse.course != null) {
                    SharedPreferences.Editor editor = userPrefs.edit();
                    Gson courseGson = new Gson();
                    editor.putString("curCourse", !(courseGson instanceof Gson) ? courseGson.toJson(c, Course.class) : NBSGsonInstrumentation.toJson(courseGson, c, Course.class)).commit();
                }
            } else {
                if (PendingCourse.course != null) {
                    c = PendingCourse.course;
                    BrushHomeFragment homeFragment = mainAct.brushHomeFragment;
                    App.getInstance().currentCourse = c;
                    homeFragment.selectedCourse = c;
                    SharedPreferences.Editor editor = userPrefs.edit();
                    Gson courseGson = new Gson();
                    editor.putString("curCourse", !(courseGson instanceof Gson) ? courseGson.toJson(c, Course.class) : NBSGsonInstrumentation.toJson(courseGson, c, Course.class)).commit();
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both requests run on every resume, so the count and the banner are refreshed each time
        // the screen returns.
        loadAnswerCount();
        loadPosters();
    }

    /*加载用户的累计答题数目*/
    private void loadAnswerCount() {
        // Sends the session id and uid; on errcode 0 the shuatitimes text is shown as returned,
        // without being parsed as a number.
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("sessionid", App.getUser(context).getSessionid());
        m.put("uid", App.getUser(context).getUid());
        HttpUtil.request("http://pe.api3.examservice.example:8080/course/getshuatitimes", m, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                if (isAdded()) {
                    try {
                        JSONObject jsonObject = NBSJSONObjectInstrumentation.init(response);
                        int errCode = jsonObject.optInt("errcode");
                        if (40051 == errCode) {
                            handleSessionExpired(App.getUser(context).getSessionid());
                        }
                        if (errCode == 0) {
                            String shuaTiTimes = jsonObject.optString("shuatitimes");
                            answerCountView.setText("累计答题： " + shuaTiTimes + "道");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                showToast(R.string.network_error);
            }
        });
    }

    /**
     * Replaces courses with the server's list. Failures go to mainAct.handler as message 1000
     * carrying a text, and the progress shown here is hidden on both success and error paths.
     */
    private void loadCourseList() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sessionid", App.getUser(context).getSessionid());
        map.put("uid", App.getUser(context).getUid());
        mainAct.showProgress(false);
        HttpUtil.request("http://pe.api3.examservice.example:8080/course/getbdyshowcourse", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared before parsing, so any failure below leaves courses empty and the
                // closing refresh shows an empty grid.
                courses.clear();
                try {
                    // The body is URL-decoded as UTF-8 before JSON parsing; an invalid encoding
                    // falls into the catch below.
                    String decode = URLDecoder.decode(response, "utf-8");
                    LogUtil.debug(getClass().getSimpleName(), "URLDecoder:" + decode);
                    JSONObject jsonObject = NBSJSONObjectInstrumentation.init(decode);
                    int errCode = jsonObject.optInt("errcode");
                    String errMessage = jsonObject.optString("errmsg");
                    if (errCode == 0) {
                        JSONArray dataJsonArrays = jsonObject.optJSONArray("list");
                        if (dataJsonArrays != null) {
                            // Same one-past-the-end loop as the cached path, so the placeholder
                            // with id 1220 ends up as the final item.
                            for (int i = 0; i < dataJsonArrays.length() + 1; i++) {
                                Course course = new Course();
                                JSONObject object = dataJsonArrays.optJSONObject(i);
                                if (i < dataJsonArrays.length()) {
                                    if (object.optInt("state") == 1) {
                                        course.setState(object.optInt("state"));
                                        course.setCourseId(object.optInt("courseid"));
                                        course.setCourseName(object.optString("title"));
                                    }
                                } else {
                                    course.setState(1);
                                    course.setCourseId(1220);
                                    course.setCourseName("添加更多");
                                }
                                courses.add(course);
                                Log.d(tag, "onResponse: " + course);
                            }
                        } else {
                            // Errcode 0 without a list array reports the server's errmsg through
                            // message 1000.
                            mainAct.handler.obtainMessage(1000, errMessage).sendToTarget();
                        }
                    } else if (40051 == errCode) {
                        handleSessionExpired(App.getUser(context).getSessionid());
                    } else {
                        // Any other errcode sends a fixed message text instead of errmsg.
                        mainAct.handler.obtainMessage(1000, "获取课程为空").sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mainAct.handler.obtainMessage(1000, e.getMessage()).sendToTarget();
                }
                mainAct.hideProgress();
                // Runs after every successful HTTP response, whatever the errcode.
                refreshCourseList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network error neither clears nor refreshes courses, so the grid keeps its
                // earlier contents.
                mainAct.handler.obtainMessage(1000, volleyError.getMessage()).sendToTarget();
                mainAct.hideProgress();
            }
        });
    }

    /**
     * Finds the first displayed course whose id equals pendingCourseId and taps it in code, which
     * runs the same listener as a user tap. pendingCourseId must be decimal digits, or parseInt
     * throws NumberFormatException. Because it is cleared before the search, an id that is not
     * found is dropped, not retried.
     */
    private void selectPendingCourse() {
        int targetId = Integer.parseInt(pendingCourseId);
        pendingCourseId = "";
        int pos = -1;
        for (int i = 0; i < displayedCourses.size(); i++) {
            Course course = displayedCourses.get(i);
            if (course.getCourseId() == targetId) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            // 模拟点击
            brushGrid.performItemClick(brushGrid.getChildAt(pos), pos, brushGrid.getItemIdAtPosition(pos));
        }
    }

    /**
     * Rebuilds displayedCourses in two passes: first the courses mainAct.isExamCourse accepts,
     * then the remaining state-1 courses not already added, using Course.equals through contains.
     * For [A state 1, B exam, C state 0, placeholder] the result is [B, A, placeholder].
     */
    void refreshCourseList() {
        displayedCourses.clear();

        for (Course course : courses) {
            if (mainAct.isExamCourse(course)) {
                displayedCourses.add(course);
                Log.d(this.tag, "refreshCourseList: examCourseList" + course.getCourseName());
            }
        }
        for (Course course : courses) {
            if (!displayedCourses.contains(course)) {
                if (course.getState() == 1) {
                    displayedCourses.add(course);
                }
                // Logs every course skipped by the exam pass, including those the state check then
                // leaves out.
                Log.d(this.tag, "refreshCourseList:courseList " + course.getCourseName());
            }
        }
        courseAdapter.notifyDataSetChanged();

        // The pending selection runs only after notifyDataSetChanged, so its positions match the
        // refilled list.
        if (!TextUtils.isEmpty(pendingCourseId)) {
            selectPendingCourse();
        }
    }

    /*监听sharedpreferences的改变*/
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogUtil.debug(this.getClass().getSimpleName(), "onSharedPreferenceChanged, key is " + key);
        // Only key mycourse triggers work: it requests page 1 with up to 100 courses, saves the
        // response through CourseStore.save when errcode is 0, and then rebuilds the grid.
        if ("mycourse".equals(key)) {
            HashMap<String, String> m = new HashMap<String, String>();
            m.put("sessionid", App.getUser(context).getSessionid());
            m.put("uid", App.getUser(context).getUid());
            m.put("pagesize", "100");
            m.put("pagecurrent", "1");
            HttpUtil.request("http://api2.examportal.example/Api/mycourse.ashx", m, new Response.Listener<String>() {
                public void onResponse(String response) {
                    try {
                        JSONObject dataJSONObject = NBSJSONObjectInstrumentation.init(URLDecoder.decode(response, "utf-8"));
                        int err = dataJSONObject.optInt("errcode");
                        if (err == 0) {
                            CourseStore.save(mainAct, dataJSONObject);
                            refreshCourseList();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 from the last-cell tap, returning RESULT_OK, reloads the list from
        // the network; any other result leaves the grid unchanged.
        if (Activity.RESULT_OK == resultCode && 1 == requestCode) {
            loadCourseList();
        }
    }

    /**
     * Binds item_brush rows to courses and reuses them through a ViewHolder kept in each view's
     * tag.
     */
    public class CourseAdapter extends ArrayAdapter<Course> {
        int layoutId;

        public CourseAdapter(Context context, int resource, List<Course> objects) {
            super(context, resource, objects);
            layoutId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row is inflated only when no recycled view is passed in; recycled rows get their
            // holder back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(layoutId, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_brush_image);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_brush_coursename);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Course course = getItem(position);
            // Only state-1 courses are bound; the placeholder, matched by its name, swaps the book
            // image for the "more" image.
            if (course.getState() == 1) {
                viewHolder.imageView.setBackgroundResource(R.drawable.brush_book);
                viewHolder.nameView.setText(course.getCourseName());
                if (course.getCourseName().equals("添加更多")) {
                    viewHolder.imageView.setBackgroundResource(R.drawable.brush_more);
                    viewHolder.nameView.setText("添加更多");
                }
            }
            return convertView;
        }

        class ViewHolder {
            private ImageView imageView;
            private TextView nameView;
        }
    }

    /**
     * CourseDialog calls this; the chosen index is stored in the static selectedPosition before
     * mainAct shows the selected course.
     */
    @Override
    public void onPositionSelected(int position) {
        BrushHomeFragment.selectedPosition=position;
        mainAct.showSelectedCourse();
    }
    /**
     * Hands the live posterUrls list to the banner, including an empty list when no posters were
     * parsed.
     */
    private void showBanner(){
        if(this.posterUrls!=null){
            bannerLayout.setViewUrls(posterUrls);

        }
    }
}
