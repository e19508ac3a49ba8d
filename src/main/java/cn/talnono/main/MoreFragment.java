/*
 * Lists the "More" entries and, on a tap, opens the screen at the same index. Each launch carries
 * a type extra, 1 for course selection and 0 otherwise, and the exam-date entry also carries the
 * current course id as token.
 */
package cn.talnono.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.Map;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.pc.CouponListAct;
import cn.talnono.pc.ExamTypeListAct;
import cn.talnono.pc.FeedbackAct;
import cn.talnono.pc.MyCouponFragment1;
import cn.talnono.pc.MyCouponFragment2;
import cn.talnono.pc.MyCourseAct;
import cn.talnono.pc.MyCourseActivity;
import cn.talnono.pc.MyWalletAct;
import cn.talnono.pc.NoticeListAct;
import cn.talnono.pc.OnlineConsulting;
import cn.talnono.question.BaseQuestionFragment;

/** “更多”标签：打开别处不打开的页面 */
public class MoreFragment extends BaseQuestionFragment {
    /** 条目名与其页面，一一对应 */
    private static final String[] TITLES = {"我的钱包", "我的课程", "已购课程", "我的优惠券", "可用优惠券", "过期优惠券", "选课", "考试类型",
            "推荐返利", "通知", "意见反馈", "在线咨询", "更换考期"};
    /**
     * Must keep the same length and order as TITLES, since a tap looks up both by position; course
     * selection and exam type share ExamTypeListAct and differ only by type.
     */
    private static final Class<?>[] SCREENS = {MyWalletAct.class, MyCourseActivity.class, MyCourseAct.class, CouponListAct.class,
            MyCouponFragment1.class, MyCouponFragment2.class, ExamTypeListAct.class, ExamTypeListAct.class,
            RecommendedRebate.class, NoticeListAct.class, FeedbackAct.class, OnlineConsulting.class, ValidateCodeAct.class};
    /** 带 type 的条目：选课是购买课程时选考试 */
    private static final Map<String, Integer> TYPES = Collections.singletonMap("选课", 1);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        ListView list = (ListView) view.findViewById(R.id.list_more);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, TITLES));
        list.setOnItemClickListener((parent, v, position, id) -> {
            // Titles missing from TYPES get 0, so position 6 sends type 1 and position 7 sends 0
            // to the same screen.
            Intent intent = new Intent(context, SCREENS[position]).putExtra("type", TYPES.getOrDefault(TITLES[position], 0));
            Course course = App.getInstance().currentCourse;
            // 更换考期：token 为当前课程
            if (SCREENS[position] == ValidateCodeAct.class) intent.putExtra("token", course == null ? "" : String.valueOf(course.getCourseId()));
            startActivity(intent);
        });
        return view;
    }
}
