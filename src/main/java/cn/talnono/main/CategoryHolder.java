/*
 * Drives the side drawer: the current exam category with its courses as a single-choice list, a
 * night-mode switch, and study entries that need a chosen course. onActivityCreated takes the
 * category from BrushHomeFragment.exam and the course from App, draws the list, then reloads the
 * courses from the server, saves the category to per-user preferences and asks the home fragment
 * to refresh. Picking a course writes it to App, the home fragment and the curCourse preference,
 * and the preference listener redraws the tick whenever curCourse changes.
 */
package cn.talnono.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Exam;
import cn.talnono.question.BaseQuestionFragment;
import cn.talnono.question.KnowledgePointUnitAct;
import cn.talnono.question.LiveHomeAct;
import cn.talnono.question.UnitKnowledgePointAct;
import cn.talnono.question.VideoTutorialAct;
import cn.talnono.question.ViewVideoAct1;
import util.HttpUtil;

/**
 * 左侧抽屉：当前考试类别及其课程（选中的课程成为各页的当前课程）、夜间模式开关和课程的学习入口。
 */
public class CategoryHolder extends BaseQuestionFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** 当前考试类别，smallclass 为该类别下的课程；currentExam 由直播页设置 */
    public static Exam category, currentExam;
    /** 当前课程，与 App.currentCourse 一致 */
    public Course course;
    /**
     * Set in onActivityCreated and used for the sliding menu, the per-user preferences and the
     * home fragment.
     */
    private MainAct mainAct;
    private SharedPreferences userPrefs;
    private TextView examView;
    private ListView courseList;
    /**
     * Row i shows category.getSmallclass().get(i), and the click listener relies on that order.
     */
    private final List<String> titles = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        examView = (TextView) view.findViewById(R.id.category_exam);
        courseList = (ListView) view.findViewById(R.id.category_courses);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, titles);
        courseList.setAdapter(adapter);
        courseList.setOnItemClickListener((parent, v, position, id) -> choose(category.getSmallclass().get(position)));
        CheckBox night = (CheckBox) view.findViewById(R.id.category_night);
        // A nightModeState of 2 means night mode, and any other value leaves the box unticked;
        // toggling writes 2 or 1 and raises the flags MainAct reads.
        night.setChecked(BaseActivity.nightModeState == 2);
        night.setOnCheckedChangeListener((button, checked) -> {
            BaseActivity.nightModeState = checked ? 2 : 1;
            MainAct.nightModeChanged = true;
            MainAct.menuOpen = true;
        });
        view.findViewById(R.id.category_knowledge).setOnClickListener(v -> {
            // Knowledge points and the textbook summary open only once a course is chosen;
            // otherwise a toast is shown.
            if (course == null) {
                showToast("您还未选择课程");
            } else {
                startActivity(new Intent(context, KnowledgePointUnitAct.class).putExtra("title", "知识点").putExtra("LearnType", "17"));
            }
        });
        view.findViewById(R.id.category_textbook).setOnClickListener(v -> {
            if (course == null) {
                showToast("您还未选择课程");
            } else {
                startActivity(new Intent(context, UnitKnowledgePointAct.class).putExtra("title", "教材精要")
                        .putExtra("ebookunitid", String.valueOf(course.getCourseId())));
            }
        });
        video(view, R.id.category_video_points, "考点精讲", "14");
        video(view, R.id.category_video_review, "考前串讲", "18");
        video(view, R.id.category_video, "习题精讲", "23");
        view.findViewById(R.id.category_live).setOnClickListener(v -> startActivity(new Intent(context, LiveHomeAct.class).putExtra("LearnType", "26")));
        view.findViewById(R.id.category_tutorial).setOnClickListener(v -> startActivity(new Intent(context, VideoTutorialAct.class)));
        return view;
    }

    /** 视频课程入口（LearnType 14 考点精讲、18 考前串讲、23 习题精讲） */
    private void video(View view, int id, final String title, final String learnType) {
        // Each video entry shows the same toast instead of opening when no course is chosen, and
        // the entries differ only by title and LearnType.
        view.findViewById(id).setOnClickListener(v -> {
            if (course == null) {
                showToast("您还未选择课程");
            } else {
                startActivity(new Intent(context, ViewVideoAct1.class).putExtra("title", title).putExtra("LearnType", learnType));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainAct = (MainAct) getActivity();
        mainAct.getSlidingMenu().setOnOpenedListener(() -> MainAct.menuOpen = true);
        mainAct.getSlidingMenu().setOnClosedListener(() -> MainAct.menuOpen = false);
        // The preferences are per user, keyed by uid, so each account keeps its own curCourse and
        // default_exam.
        userPrefs = mainAct.getSharedPreferences("user_" + App.getUser(mainAct).getUid(), Context.MODE_PRIVATE);
        userPrefs.registerOnSharedPreferenceChangeListener(this);
        // BrushHomeFragment.exam must already be set, because getTitle and getSmallclass are
        // called on it right away.
        category = BrushHomeFragment.exam;
        course = App.getInstance().currentCourse;
        examView.setText(category.getTitle());
        showCourses();
        // The cached courses are shown first and are replaced when the server reply arrives.
        loadCourses();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // userPrefs is set only in onActivityCreated, so the check covers a fragment destroyed
        // before that.
        if (userPrefs != null) userPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /** 首页等处换了课程时（curCourse 改变）跟着换 */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("curCourse".equals(key)) {
            course = App.getInstance().currentCourse;
            showCourses();
        }
    }

    private void showCourses() {
        titles.clear();
        // Old ticks are cleared first, so only the current course stays ticked, and no row is
        // ticked when course is null.
        courseList.clearChoices();
        for (Exam c : category.getSmallclass()) {
            if (course != null && String.valueOf(course.getCourseId()).equals(c.getId())) {
                // The tick goes at titles.size(), the index this title is about to get: with
                // course id 42 and ids "7" then "42", row 1 is ticked.
                courseList.setItemChecked(titles.size(), true);
            }
            titles.add(c.getTitle());
        }
        adapter.notifyDataSetChanged();
    }

    /** 加载当前类别的课程，存为默认考试，并让首页把本类别的课程排在前面 */
    private void loadCourses() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("categoryid", category.getId());
        // A parse exception in the callback is only printed, while a network error shows a toast.
        HttpUtil.request("http://api.example/App/getcoursebycategory_v3.ashx", params, response -> {
            try {
                JSONArray list = new JSONObject(response).getJSONArray("courselist");
                // The list is replaced in place, so everything holding the static category sees
                // the new courses.
                category.getSmallclass().clear();
                for (int i = 0; i < list.length(); i++) {
                    Exam c = new Exam();
                    c.setId(list.getJSONObject(i).optString("id"));
                    c.setTitle(list.getJSONObject(i).optString("title"));
                    category.getSmallclass().add(c);
                }
                // commit writes default_exam synchronously, before the list is redrawn.
                userPrefs.edit().putString("default_exam", new Gson().toJson(category)).commit();
                // The reply can arrive after the fragment is detached; then only the stored data
                // are updated.
                if (isAdded()) showCourses();
                if (mainAct.brushHomeFragment != null && mainAct.brushHomeFragment.isAdded()) {
                    mainAct.brushHomeFragment.refreshCourseList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> showToast(R.string.network_error));
    }

    /** 选中课程：设为当前课程，关上抽屉回到首页 */
    private void choose(Exam item) {
        Course c = new Course();
        // Course ids are numeric strings; a non-numeric id throws NumberFormatException here.
        c.setCourseId(Integer.parseInt(item.getId()));
        c.setCourseName(item.getTitle());
        c.setState(1);
        // App, this holder and the home fragment all end up pointing to the same new Course.
        App.getInstance().currentCourse = course = c;
        if (mainAct.brushHomeFragment != null) mainAct.brushHomeFragment.selectedCourse = c;
        // Writing curCourse notifies the listeners on these per-user preferences, this holder
        // included, so screens following that key switch too.
        userPrefs.edit().putString("curCourse", new Gson().toJson(c)).commit();
        MainAct.menuOpen = true;
        mainAct.onBackPressed();
    }
}
