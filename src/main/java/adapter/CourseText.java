/*
 * Builds the two strings shown for one schedule entry; both list adapters use it, so their rows
 * match.
 */
package adapter;

import cn.talnono.domain.BaseMediaCourse;
import cn.talnono.domain.LiveCourse;
import cn.talnono.domain.ReplayCourse;

/** 课程表一项的文字：标题前标出直播、回放或预告，时间为日期和起止时刻 */
class CourseText {
    static String title(BaseMediaCourse course) {
        // The runtime subclass picks the tag, and any entry that is neither live nor replay gets
        // the preview tag.
        String tag = course instanceof LiveCourse ? "【直播】" : course instanceof ReplayCourse ? "【回放】" : "【预告】";
        return tag + course.getTitle();
    }

    static String time(BaseMediaCourse course) {
        // A date d with start s and end e gives "d s-e". A null date gives an empty string even
        // when the times are set.
        return course.getDate() == null ? "" : course.getDate() + " " + course.getStarttime() + "-" + course.getEndtime();
    }
}
