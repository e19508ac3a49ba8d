/*
 * Lists the user's courses from one request for up to 100 entries, keeps those that shows accepts,
 * and on a tap offers to upgrade the course or add study hours. url, shows and onCourseClick are
 * the hooks that subclasses override. load sends the request, onPaperLoaded filters val[0].data
 * into the adapter's list, and a RESULT_OK from the option screen runs load again.
 */
package cn.talnono.pc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.UpdateCourse;
import cn.talnono.question.BaseQuestionFragment;

/** 我的课程中有效的（未冻结的）课程；点选一门可升级课程或增加学时 */
public class MyCoursesFragment extends BaseQuestionFragment {
    /**
     * Raw course objects from the response, shared by the adapter and the item click listener.
     */
    private final List<JSONObject> courses = new ArrayList<JSONObject>();
    private ArrayAdapter<JSONObject> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        view.findViewById(R.id.tvMore_fragment_list).setVisibility(View.GONE);
        ListView list = (ListView) view.findViewById(R.id.listView_fragment_list);
        list.setEmptyView(view.findViewById(R.id.tvEmpty_fragment_list));
        adapter = new ArrayAdapter<JSONObject>(context, 0, courses) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_my_course, parent, false);
                }
                JSONObject course = getItem(position);
                ((TextView) convertView.findViewById(R.id.itemTitle)).setText(course.optString("coursename"));
                ((TextView) convertView.findViewById(R.id.itemType)).setText(course.optString("coursetype") + "  剩余"
                        + course.optString("remaindertime") + "学时  " + course.optString("endtime"));
                return convertView;
            }
        };
        list.setAdapter(adapter);
        // The list has no header rows, so the click position indexes courses directly.
        list.setOnItemClickListener((parent, v, position, id) -> onCourseClick(courses.get(position)));
        load();
        return view;
    }

    /**
     * Endpoint of the course request; subclasses can return another address.
     */
    protected String url() {
        return "http://api2.talnono.cn/Api/mycourse.ashx";
    }

    /** 本页列出的课程：curstate 为 2 的是冻结的 */
    protected boolean shows(JSONObject course) {
        return !"2".equals(course.optString("curstate"));
    }

    private void load() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getInstance(context).getSessionid());
        params.put("uid", App.getInstance(context).getUid());
        // Only the first page of 100 is requested; no further page is ever asked for.
        params.put("pagesize", "100");
        params.put("pagecurrent", "1");
        loadData(url(), params, 0);
    }

    @Override
    protected void onPaperLoaded(JSONObject json, int reqCode) {
        courses.clear();
        // A response without val, with an empty val or with no data array throws here. loadData
        // catches the exception and reports it with the unknown-JSON toast.
        JSONArray data = json.optJSONArray("val").optJSONObject(0).optJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (shows(data.optJSONObject(i))) courses.add(data.optJSONObject(i));
        }
        adapter.notifyDataSetChanged();
    }

    /** 升级课程（type 0，选项为 update）或增加学时（type 1，选项为 addtime） */
    protected void onCourseClick(final JSONObject course) {
        new AlertDialog.Builder(context).setItems(new String[]{"升级课程", "增加学时"}, (dialog, which) -> {
            // which is the chosen dialog row: 0 reads the update array and 1 reads the addtime
            // array, and the same number is passed on as the type extra.
            JSONArray options = course.optJSONArray(which == 0 ? "update" : "addtime");
            ArrayList<UpdateCourse> list = new ArrayList<UpdateCourse>();
            for (int i = 0; options != null && i < options.length(); i++) {
                list.add(UpdateCourse.parse(options.optJSONObject(i)));
            }
            // A missing or empty option array shows a toast instead of opening
            // ChooseCourseTypeAct.
            if (list.isEmpty()) {
                showToast("该课程暂无可选项");
            } else {
                startActivityForResult(new Intent(context, ChooseCourseTypeAct.class).putExtra("type", which).putExtra("list", list), 0);
            }
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful return from the option screen reloads the list, so it shows the server's
        // state after the change.
        if (resultCode == Activity.RESULT_OK) load();
    }
}
