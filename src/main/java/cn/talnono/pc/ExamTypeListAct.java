/*
 * Shows the exam categories fetched from the server as a list and passes the chosen category on to
 * SelectExamAct. onCreate reads the mode extra, builds the views over the shared exams list, then
 * sends the category request. handleResponse fills that list from the JSON reply and posts to the
 * handler, which either refreshes the adapter or shows an error text. Tapping a row starts
 * SelectExamAct for a result, and a successful result from it is handed straight back to this
 * activity's own caller. In mode 1 the bottom title is hidden and the top title asks which exam a
 * course is being bought for.
 */
package cn.talnono.pc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.course.SelectExamAct;
import cn.talnono.domain.Exam;
import cn.talnono.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamTypeListAct extends BaseActivity implements View.OnClickListener {
    protected ListView listView;
    protected ExamAdapter examAdapter;
    /**
     * Backing list for ExamAdapter: ArrayAdapter keeps a reference to the list it is given, so
     * handleResponse changes this list in place instead of replacing it, and the adapter shows the
     * new rows after notifyDataSetChanged.
     */
    protected List<Exam> exams = new ArrayList<Exam>();
    private int examType;//1==购买课程时选择考试

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        // A missing extra gives 0, the plain browsing mode; it must be read before initViews,
        // which branches on it.
        examType = getIntent().getIntExtra("type", 0);
        initViews();
        // The request is sent only after initViews, because the reply fills exams and refreshes
        // examAdapter, which must already exist.
        loadCategories();
    }

    protected void initViews() {
        setContentView(R.layout.activity_exam_type_list);
        findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
        if(examType == 1){
            findViewById(R.id.bottom_title).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.top_title)).setText("请选择您要购买课程的考试");
        }
        listView = (ListView) findViewById(R.id.list_exam);
        examAdapter = new ExamAdapter(context, R.layout.item_select_units, exams);
        listView.setAdapter(examAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                // Exam is put into the intent as an extra, so it has to be Serializable or
                // Parcelable; the mode is forwarded so the next screen knows whether a course is
                // being bought.
                Exam exam = (Exam) adapterView.getItemAtPosition(position);
                Intent intent = new Intent(context, SelectExamAct.class);
                intent.putExtra("exam", exam);
                intent.putExtra("type", examType);
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(intent, 0);
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries data counts; a cancel or a null intent leaves this
        // list open.
        if (RESULT_OK == resultCode && data != null) {
            switch (requestCode) {
                case 0:
                    // The picked data is relayed unchanged to whoever opened this screen, so a
                    // selection made one screen further on reaches the original caller, and this
                    // screen then closes.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                onBackPressed();
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    private void loadCategories() {
        // Sent with an empty parameter list and request code 0; handleResponse does not check the
        // code.
        sendRequest("http://api.courses.example/App/getcategory.ashx", new ArrayList(), 0);
    }

    @Override
    protected void handleResponse(JSONObject result, int requestCode) {
        super.handleResponse(result, requestCode);
        // Expected shape: a bigclass array of objects with id, title and an optional smallclass
        // array of id/title objects. For example, one bigclass entry holding two smallclass
        // entries becomes one Exam with two children in getSmallclass().
        JSONArray bigClasses = result.optJSONArray("bigclass");
        if (bigClasses != null && bigClasses.length() > 0) {
            // The old rows are cleared only once a non-empty array has arrived, so an empty reply
            // keeps the previous list.
            exams.clear();
            for (int i = 0; i < bigClasses.length(); i++) {
                Exam exam = new Exam();
                JSONObject bigClass = bigClasses.optJSONObject(i);
                exam.setId(bigClass.optString("id"));
                exam.setTitle(bigClass.optString("title"));
                JSONArray smallClasses = bigClass.optJSONArray("smallclass");
                if (smallClasses != null && smallClasses.length() > 0) {
                    for (int j = 0; j < smallClasses.length(); j++) {
                        JSONObject smallClass = smallClasses.optJSONObject(j);
                        Exam child = new Exam();
                        child.setId(smallClass.optString("id"));
                        child.setTitle(smallClass.optString("title"));
                        // Relies on getSmallclass() returning a non-null list that the Exam keeps,
                        // so the child ends up stored in it.
                        exam.getSmallclass().add(child);
                    }
                }
                exams.add(exam);
            }
            // The refresh goes through the handler, which runs on the thread that created it, the
            // main thread that builds the activity, where list views must be updated.
            handler.sendEmptyMessage(1);
        } else {
            // A missing or empty array posts code 1000 with an error text instead, and exams is
            // left as it was.
            handler.obtainMessage(1000, "获取考试门类为空").sendToTarget();
        }
    }

    /**
     * Row adapter that shows each category title together with a subtitle naming sample exams in
     * that category.
     */
    public class ExamAdapter extends ArrayAdapter<Exam> {
        int layoutRes;

        public ExamAdapter(Context context, int resource, List<Exam> objects) {
            super(context, resource, objects);
            layoutRes = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExamViewHolder viewHolder;
            // View holder reuse: a row is inflated only when the list has none to recycle, and its
            // two text views are looked up once and cached in the tag.
            if (convertView == null) {
                viewHolder = new ExamViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layoutRes, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.itemTitle);
                viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.child_itemTitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ExamViewHolder) convertView.getTag();
            }
            // Six category titles get a fixed subtitle. Matching uses exact string equality, so
            // any other title, including one with extra spaces, falls through to the last branch.
            if ("金融类".equals(getItem(position).getTitle())) {
                viewHolder.titleView.setText(getItem(position).getTitle());
                viewHolder.subtitleView.setText("证券从业、银行从业、期货从业");
            } else if ("财会类".equals(getItem(position).getTitle())) {
                viewHolder.titleView.setText(getItem(position).getTitle());
                viewHolder.subtitleView.setText("经济师、会计从业");
            } else if ("法律类".equals(getItem(position).getTitle())) {
                viewHolder.titleView.setText(getItem(position).getTitle());
                viewHolder.subtitleView.setText("国家司法");
            } else if ("工程类".equals(getItem(position).getTitle())) {
                viewHolder.titleView.setText(getItem(position).getTitle());
                viewHolder.subtitleView.setText("建造师、造价工程师");
            } else if ("其它类".equals(getItem(position).getTitle())) {
                viewHolder.titleView.setText(getItem(position).getTitle());
                viewHolder.subtitleView.setText("人力资源、心理咨询师");
            } else if ("医药类".equals(getItem(position).getTitle())) {
                viewHolder.titleView.setText(getItem(position).getTitle());
                viewHolder.subtitleView.setText("临床医师、护士、护师");
            } else {
                viewHolder.titleView.setText(getItem(position).getTitle());
                // The subtitle is cleared explicitly because a recycled row would otherwise keep
                // the subtitle of the category it showed before.
                viewHolder.subtitleView.setText("");
            }
            return convertView;
        }

        class ExamViewHolder {
            TextView titleView;
            TextView subtitleView;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Code 1 refreshes the list after new data, and code 1000 passes msg.obj to
            // showMessage as text; String.valueOf turns a null obj into the text "null".
            switch (msg.what) {
                case 1:
                    listView.setVisibility(View.GONE);
                    // notifyDataSetChanged is what makes the adapter pick up the rows
                    // handleResponse put into the shared exams list.
                    examAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    break;
                case 1000:
                    showMessage(String.valueOf(msg.obj));
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

}
