/*
 * Lets the user tick which courses show on the practice home page. onCreate loads the list with
 * request code 0, and handleResponse refills the parallel titles and ids lists and restores each
 * tick from the server's state. Each tap sends that course's new tick with request code 1, and a
 * reply to that sets RESULT_OK so the caller knows the list changed.
 */
package cn.talnono.main;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.talnono.App;
import cn.talnono.R;

/** 添加课程：勾选要显示在刷题主页的课程；列表有改动时返回 RESULT_OK */
public class BrushHomeAct extends BaseActivity {
    private ListView listView;
    private final List<String> titles = new ArrayList<String>();
    /**
     * Course ids by row position, kept in step with titles.
     */
    private final List<Integer> ids = new ArrayList<Integer>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_brush_home_add);
        findViewById(R.id.brush_add_back).setOnClickListener(v -> finish());
        listView = (ListView) findViewById(R.id.list_brush_add);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // In multiple-choice mode the ListView flips the tick before this listener runs, so
        // isItemChecked already gives the new state: ticking row 2 sends that row's course id with
        // state "1".
        listView.setOnItemClickListener((parent, view, position, id) -> {
            HashMap<String, String> params = params();
            params.put("courseid", String.valueOf(ids.get(position)));
            params.put("state", listView.isItemChecked(position) ? "1" : "0");
            sendRequest("http://pe.api3.examservice.example:8080/course/setbdyshowcourse", params, 1);
        });
        sendRequest("http://pe.api3.examservice.example:8080/course/getbdyshowcourse", params(), 0);
    }

    /**
     * Every request carries the session id and uid of the logged-in user.
     */
    private HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(this).getSessionid());
        params.put("uid", App.getUser(this).getUid());
        return params;
    }

    @Override
    protected void handleResponse(JSONObject json, int what) {
        // Code 1 is the reply to a tick change, so the list needs no redrawing.
        if (what == 1) {
            setResult(RESULT_OK);
            return;
        }
        JSONArray list = json.optJSONArray("list");
        titles.clear();
        ids.clear();
        for (int i = 0; list != null && i < list.length(); i++) {
            ids.add(list.optJSONObject(i).optInt("courseid"));
            titles.add(list.optJSONObject(i).optString("title"));
        }
        adapter.notifyDataSetChanged();
        // Here titles.size() equals list.length(); when list is missing, titles is empty and this
        // loop never touches list.
        for (int i = 0; i < titles.size(); i++) {
            listView.setItemChecked(i, list.optJSONObject(i).optInt("state") == 1);
        }
    }
}
