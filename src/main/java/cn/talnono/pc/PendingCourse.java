/*
 * A single static Course slot shared across screens for the life of the process.
 */
package cn.talnono.pc;

import cn.talnono.domain.Course;

/** 待切换到的课程：刷题主页下次创建时把它设为当前课程 */
public class PendingCourse {
    public static Course course;
}
