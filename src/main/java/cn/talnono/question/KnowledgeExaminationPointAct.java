/*
 * Lists the exam points of one node, parsed from a JSON extra, and marks each one as mastered or
 * not mastered. Tapping a point opens its content page with request code 1, passing that point's
 * fields and its 1-based position. When the page returns with a next-unit choice (an OK result
 * carrying "pos"), that result is passed straight back and this screen finishes. Any other return
 * re-fetches the list with request code 2. The response replaces the list in place and sets a
 * result with the change in mastered count since creation.
 */
package cn.talnono.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.ExaminationPoint;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleHomeFragment;

/**
 * 一节的考点列表：点考点看它的内容（在内容页标记、练习）。
 * 回来后重新取考点，把新掌握的考点数（count）和本节 nodeid 作为结果交给章节页。
 */
public class KnowledgeExaminationPointAct extends BaseActivity {
    /**
     * The adapter wraps this same list, so handleResponse clears and refills it rather than
     * replacing it, and notifyDataSetChanged then shows the new items.
     */
    private final List<ExaminationPoint> points = new ArrayList<ExaminationPoint>();
    private ArrayAdapter<ExaminationPoint> adapter;
    private String nodeId, learnType;
    /** 进入时已掌握的考点数 */
    private int startMastered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        Intent intent = getIntent();
        nodeId = intent.getStringExtra("nodeid");
        learnType = intent.getStringExtra("learnType");
        // The extra is a JSON array of points. Its order is the order shown, and it decides the
        // page number sent to the content page.
        List<ExaminationPoint> list = new Gson().fromJson(intent.getStringExtra("ExaminationPoinlist"),
                new TypeToken<List<ExaminationPoint>>() { }.getType());
        points.addAll(list);
        // Taken once, before any refresh, so the result reports only the change since this screen
        // opened. For example, 3 mastered at start and 5 after a refresh gives a count of 2.
        startMastered = mastered();

        setContentView(R.layout.activity_select_knowledgepoint_unit);
        ((TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.point_left_txt)).setText(intent.getStringExtra("point"));
        ((TextView) findViewById(R.id.point_right_txt)).setText(points.size() + "个考点");
        findViewById(R.id.text_unit_test).setVisibility(View.GONE);
        ListView listView = (ListView) findViewById(R.id.list_unit);
        // Inflates item_select_unit itself and reuses convertView. A master value of exactly "1"
        // shows as mastered; any other value, including null, shows as not mastered.
        adapter = new ArrayAdapter<ExaminationPoint>(this, R.layout.item_select_unit, points) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_select_unit, parent, false);
                }
                ExaminationPoint point = getItem(position);
                ((TextView) convertView.findViewById(R.id.itemTitle)).setText(point.getKpName());
                ((TextView) convertView.findViewById(R.id.item_detail)).setText("1".equals(point.getMaster()) ? "已掌握" : "未掌握");
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExaminationPoint point = points.get(position);
                // Sends a 1-based position with the total, so the third of 8 points gives
                // currentpage "3" and countpage "8". Request code 1 is the only code
                // onActivityResult acts on.
                startActivityForResult(new Intent(context, KnowledgePointContentAct.class).putExtra("title", point.getKpName())
                        .putExtra("kpid", point.getKpId()).putExtra("nodeid", nodeId).putExtra("intro", point.getIntro())
                        .putExtra("content", point.getContent()).putExtra("learningtimes", point.getLearningTimes())
                        .putExtra("sign", point.getSign()).putExtra("currentpage", String.valueOf(position + 1))
                        .putExtra("countpage", String.valueOf(points.size())).putExtra("learnType", learnType), 1);
            }
        });
    }

    /**
     * Builds the common request parameters from the logged-in user and the app's current course;
     * the caller adds nodeid.
     */
    private HashMap<String, String> params() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", App.getUser(context).getUid());
        params.put("courseid", String.valueOf(App.getInstance().currentCourse.getCourseId()));
        return params;
    }

    @Override
    protected void handleResponse(JSONObject response, int code) {
        // Only code 2 is handled, which is the list refresh sent from onActivityResult.
        if (code == 2) {
            List<ExaminationPoint> list = new Gson().fromJson(response.optJSONArray("list").toString(),
                    new TypeToken<List<ExaminationPoint>>() { }.getType());
            points.clear();
            points.addAll(list);
            adapter.notifyDataSetChanged();
            // The result is set again on each refresh, so the latest refresh decides what the
            // chapter page receives. The count is negative if fewer points are mastered than at
            // start.
            setResult(RESULT_OK, new Intent().putExtra("count", mastered() - startMastered).putExtra("nodeid", nodeId));
        }
    }

    /**
     * Counts points whose master flag is "1"; returns 0 for an empty list.
     */
    private int mastered() {
        int count = 0;
        for (ExaminationPoint point : points) {
            if ("1".equals(point.getMaster())) count++;
        }
        return count;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1) return;
        // A cancel, or an OK without "pos", falls through to the refresh, because marking on the
        // content page can change which points are mastered.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("pos")) {
            // 报告页选了下一单元：交给章节页和单元页去打开
            setResult(resultCode, data);
            finish();
        } else {
            HashMap<String, String> params = params();
            params.put("nodeid", nodeId);
            sendRequest("http://localapi.edu-app.example/app/showknowpoint/getknowpointlist.ashx", params, 2);
        }
    }
}
