/*
 * Keeps the correct answer and the user's answer as comma-separated option ids and derives from
 * them the result, the score and the answer letters. For a compound question, each of these is
 * worked out by calling the same method on every sub-question, recursively. Scoring needs the
 * paper's map of full marks per type, which the caller passes in.
 */
package cn.talnono.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** 试题：type 1 单选、2 多选、10 合成大题（branchque 为支题）；enginemode 4 为主观题。选项 id、选项文字以 "|" 分隔，答案为以 "," 分隔的选项 id */
public class Question implements Serializable {
    private String qId, title, stem, explanation, option, optionID, optionList, videocode;
    private String unitId, qGuid, extent, thisType, pageCode;
    private String answers, useranswer, score, qwastetime;
    private String knowcontent, zhishidian, statistics, collectState, noteContent;
    private int type, enginemode;
    private ArrayList<Question> branchque;
    private boolean hasLoadDetail;

    /** "0" 未答，"1" 答对（主观题为已答），"2" 答错；合成大题由支题得出 */
    public String isRight() {
        // With an empty or null branchque, a compound question falls through to the checks below.
        // A wrong sub-question returns "2" at once; otherwise an unanswered one gives "0". For
        // example, sub-results 1, 0, 1 give "0", while 1, 0, 2 give "2".
        if (type == 10 && branchque != null && !branchque.isEmpty()) {
            String result = "1";
            for (Question branch : branchque) {
                String r = branch.isRight();
                if ("2".equals(r)) return "2";
                if ("0".equals(r)) result = "0";
            }
            return result;
        }
        // The empty check comes first, so a subjective question counts as answered only when some
        // text was entered.
        if (TextUtils.isEmpty(useranswer)) return "0";
        if (enginemode == 4) return "1";
        // Both sides are sorted, so order does not matter: user "C,A" matches key "A,C". Any
        // missing or extra id makes the answer wrong.
        return ids(useranswer).equals(ids(answers)) ? "1" : "2";
    }

    private static List<String> ids(String answer) {
        // null gives an empty list, but an empty string gives one empty element, as String.split
        // does.
        List<String> list = new ArrayList<String>(Arrays.asList(answer == null ? new String[0] : answer.split(",")));
        java.util.Collections.sort(list);
        return list;
    }

    /** 本题满分：按题型取试卷的分值，没有时为 1 分 */
    public String getQuestionScore(Map<String, String> fenzhi) {
        // The type is used as a string key, so type 2 reads key "2"; a null map or a missing key
        // gives "1".
        String full = fenzhi == null ? null : fenzhi.get(String.valueOf(type));
        return full == null ? "1" : full;
    }

    /** 得分：答对得满分，多选少选（未选错）得一半，主观题为自评分，合成大题为支题之和 */
    public String getScore(Map<String, String> fenzhi) {
        // Cases are tried in order: a subjective question always uses its own score, and half
        // marks go only to a wrong multiple-choice answer. A non-numeric full mark or score makes
        // Double.parseDouble throw NumberFormatException.
        double sum = 0;
        if (type == 10 && branchque != null && !branchque.isEmpty()) {
            for (Question branch : branchque) sum += Double.parseDouble(branch.getScore(fenzhi));
        } else if (enginemode == 4) {
            // A subjective question with no score set counts as 0.
            sum = score == null ? 0 : Double.parseDouble(score);
        } else if ("1".equals(isRight())) {
            sum = Double.parseDouble(getQuestionScore(fenzhi));
        } else if (type == 2 && "2".equals(isRight()) && ids(answers).containsAll(ids(useranswer))) {
            sum = Double.parseDouble(getQuestionScore(fenzhi)) / 2;
        }
        return format(sum);
    }

    public static String format(double d) {
        // 3.0 gives "3" and 1.5 gives "1.5", so whole scores print without ".0".
        return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String[] split(String s) {
        // The pipe is escaped because split takes a regular expression, and a bare "|" would split
        // between every character. null or empty input gives an empty array.
        return TextUtils.isEmpty(s) ? new String[0] : s.split("\\|");
    }

    public String[] getOptionIDs() {
        return split(optionID);
    }

    public String[] getOptions() {
        return split(option);
    }

    public String[] getOptionList() {
        return split(optionList);
    }

    /** 用户答案的文字：选择题为选项字母，主观题为作答内容 */
    public String getUserAnswerTxt() {
        return caseText(false);
    }

    public String getAnswerTxt() {
        return caseText(true);
    }

    /** 案例题按小题列出：(1)A (2)AB */
    private String caseText(boolean right) {
        // Sub-questions are numbered from 1, each followed by a space that trim removes at the
        // end; an empty branchque gives an empty string.
        if (type == 10 && branchque != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < branchque.size(); i++) sb.append("(").append(i + 1).append(")").append(branchque.get(i).caseText(right)).append(" ");
            return sb.toString().trim();
        }
        return answerText(right ? answers : useranswer);
    }

    private String answerText(String answer) {
        // Subjective answers are returned as typed, and a null answer becomes the empty string.
        if (enginemode == 4 || TextUtils.isEmpty(answer)) return answer == null ? "" : answer;
        List<String> chosen = ids(answer);
        StringBuilder letters = new StringBuilder();
        String[] oids = getOptionIDs();
        // Letters follow option order, not answer order: option ids "11|12|13" with answer "13,11"
        // give "AC". An id that is not among the options adds no letter.
        for (int i = 0; i < oids.length; i++) if (chosen.contains(oids[i])) letters.append((char) ('A' + i));
        return letters.toString();
    }

    public String getqId() {
        return qId;
    }

    public void setqId(String qId) {
        this.qId = qId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStem() {
        return stem;
    }

    public void setStem(String stem) {
        this.stem = stem;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setOptionID(String optionID) {
        this.optionID = optionID;
    }

    public void setOptionList(String optionList) {
        this.optionList = optionList;
    }

    public String getVideocode() {
        return videocode;
    }

    public void setVideocode(String videocode) {
        this.videocode = videocode;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setqGuid(String qGuid) {
        this.qGuid = qGuid;
    }

    public void setExtent(String extent) {
        this.extent = extent;
    }

    public void setThisType(String thisType) {
        this.thisType = thisType;
    }

    public void setPageCode(String pageCode) {
        this.pageCode = pageCode;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public String getUseranswer() {
        return useranswer;
    }

    public void setUseranswer(String useranswer) {
        this.useranswer = useranswer;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setQwastetime(String qwastetime) {
        this.qwastetime = qwastetime;
    }

    public String getKnowcontent() {
        return knowcontent;
    }

    public void setKnowcontent(String knowcontent) {
        this.knowcontent = knowcontent;
    }

    public String getZhishidian() {
        return zhishidian;
    }

    public void setZhishidian(String zhishidian) {
        this.zhishidian = zhishidian;
    }

    public void setStatistics(String statistics) {
        this.statistics = statistics;
    }

    public String getCollectState() {
        return collectState;
    }

    public void setCollectState(String collectState) {
        this.collectState = collectState;
    }

    public String getNoteContent() {
        return noteContent;
    }

    public void setNoteContent(String noteContent) {
        this.noteContent = noteContent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEnginemode() {
        return enginemode;
    }

    public void setEnginemode(int enginemode) {
        this.enginemode = enginemode;
    }

    public List<Question> getBranchque() {
        return branchque;
    }

    public void setBranchque(ArrayList<Question> branchque) {
        this.branchque = branchque;
    }

    public boolean isHasLoadDetail() {
        return hasLoadDetail;
    }

    public void setHasLoadDetail(boolean hasLoadDetail) {
        this.hasLoadDetail = hasLoadDetail;
    }
}
