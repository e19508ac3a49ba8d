/*
 * Reuses the course list page against the expired-course endpoint, keeping every returned course
 * and ignoring taps on them.
 */
package cn.talnono.pc;

import org.json.JSONObject;

/** 我的课程中已过期的课程 */
public class ExpiredCoursesFragment extends MyCoursesFragment {

    @Override
    protected String url() {
        return "http://api2.talnono.cn/Api/mycourse_expired.ashx";
    }

    @Override
    protected boolean shows(JSONObject course) {
        return true;
    }

    @Override
    protected void onCourseClick(JSONObject course) {
    }
}
