/*
 * Reuses the course list page on the same endpoint but keeps only the courses its parent filters
 * out, and ignores taps.
 */
package cn.talnono.pc;

import org.json.JSONObject;

/** 我的课程中冻结的课程（curstate 为 2） */
public class FrozenCoursesFragment extends MyCoursesFragment {

    @Override
    protected boolean shows(JSONObject course) {
        return !super.shows(course);
    }

    @Override
    protected void onCourseClick(JSONObject course) {
    }
}
