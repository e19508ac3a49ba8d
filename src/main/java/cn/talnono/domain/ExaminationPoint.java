/*
 * Read-only holder for one examination point. Every field, including the mastered flag, the mark
 * code and the learning count, is kept as a string, so callers compare against strings such as "1"
 * rather than numbers.
 */
package cn.talnono.domain;

/** 考点，字段名与接口返回的字段一致 */
public class ExaminationPoint {
    private String KpId;
    private String KpName;
    /** 1 为已掌握 */
    private String Master;
    /** 考点的简介、正文（HTML），学习次数和标记（0 无，1 重点，2 难点，3 不懂） */
    private String Intro, Content, LearningTimes, Sign;

    public String getKpId() {
        return KpId;
    }

    public String getKpName() {
        return KpName;
    }

    public String getMaster() {
        return Master;
    }

    public String getIntro() {
        return Intro;
    }

    public String getContent() {
        return Content;
    }

    public String getLearningTimes() {
        return LearningTimes;
    }

    public String getSign() {
        return Sign;
    }
}
