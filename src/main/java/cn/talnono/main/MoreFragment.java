package cn.talnono.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.pc.FeedbackAct;
import cn.talnono.pc.NoticeListAct;
import cn.talnono.pc.OnlineConsulting;
import cn.talnono.question.BaseQuestionFragment;

/** “更多”标签：打开别处不打开的页面 */
public class MoreFragment extends BaseQuestionFragment {
    /** 条目名与其页面，一一对应 */
    private static final String[] TITLES = {"推荐返利", "通知", "意见反馈", "在线咨询", "更换考期"};
    private static final Class<?>[] SCREENS = {RecommendedRebate.class, NoticeListAct.class, FeedbackAct.class,
            OnlineConsulting.class, ValidateCodeAct.class};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        ListView list = (ListView) view.findViewById(R.id.list_more);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, TITLES));
        list.setOnItemClickListener((parent, v, position, id) -> {
            Intent intent = new Intent(context, SCREENS[position]);
            Course course = App.getInstance().currentCourse;
            // 更换考期：token 为当前课程
            if (SCREENS[position] == ValidateCodeAct.class) intent.putExtra("token", course == null ? "" : String.valueOf(course.getCourseId()));
            startActivity(intent);
        });
        return view;
    }
}
