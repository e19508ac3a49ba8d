/*
 * Lists the sub-exams of the exam passed in the intent and handles a tap according to the type
 * extra. In purchase mode it requests the chosen sub-exam's courses and forwards the response to
 * the class list. Otherwise it stores the choice in preferences kept per user.
 */
package cn.talnono.course;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Exam;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleBackFragment;
import cn.talnono.pc.ClassesListAct;

/**
 * 一个考试门类下的考试。type 为 1（购买课程）时，选中考试后取其课程去选班型；
 * 否则把选中的考试设为默认考试（下次进入主页时生效），带着 exam 返回 RESULT_OK。
 */
public class SelectExamAct extends BaseActivity {
    private Exam exam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_exam);
        // The exam extra is required; its title and smallclass list drive the whole screen.
        exam = (Exam) getIntent().getSerializableExtra("exam");
        ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitleText(exam.getTitle());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // Rows are added in smallclass order, so the position of a tap indexes straight back into
        // that list.
        for (Exam e : exam.getSmallclass()) {
            adapter.add(e.getTitle());
        }
        ListView list = (ListView) findViewById(R.id.listView_act_select_exam);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> select(exam.getSmallclass().get(position)));
    }

    private void select(Exam selected) {
        // A missing type extra defaults to 0, which takes the save path.
        if (getIntent().getIntExtra("type", 0) == 1) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("categoryid", selected.getId());
            sendRequest("http://api.example/App/getcoursebycategory_v3.ashx", params, 0);
        } else {
            // Preferences are keyed by the user's uid. courseList is emptied in the same write as
            // the new default exam, and commit finishes before the result is returned.
            getSharedPreferences("user_" + App.getUser(this).getUid(), Context.MODE_PRIVATE).edit()
                    .putString("default_exam", new Gson().toJson(selected)).putString("courseList", "").commit();
            setResult(RESULT_OK, new Intent().putExtra("exam", selected));
            finish();
        }
    }

    @Override
    protected void handleResponse(JSONObject json, int what) {
        // Forwards the whole response as a string; this screen stays open underneath.
        startActivity(new Intent(context, ClassesListAct.class).putExtra("exam", json.toString()));
    }
}
