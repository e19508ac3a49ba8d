/*
 * parse copies the scalar fields, fills the two maps through putAll, and turns each list item into
 * a Question through QuestionParser. After that, the counting and scoring getters recompute from
 * the questions on every call, using isRight and getScore with fenzhi, so they reflect answers set
 * after loading. timing, learnType, currentaccuracy and branchlist are not parsed and must be set
 * by the caller.
 */
package cn.talnono.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import util.QuestionParser;

/** 试卷：加载试卷的接口返回的 paperid、unitname、lastqid（上次做到的题序号）、kaoqi、suff、wastetime、fenzhi（题型→分值）、tixingguize 与试题 list */
public class TestPaper implements Serializable {
    private String paperId, unitname, kaoqi, suff, learnType, currentaccuracy;
    private int lastqid, wastetime, timing;
    private final HashMap<String, String> fenzhi = new HashMap<String, String>();
    private final HashMap<String, String> tixingguize = new HashMap<String, String>();
    /**
     * Because the field is transient, it is left out when the paper is serialized, so a
     * deserialized copy has null here.
     */
    private transient JSONArray branchlist;
    private final ArrayList<Question> questionList = new ArrayList<Question>();

    public static TestPaper parse(JSONObject json) throws JSONException {
        TestPaper paper = new TestPaper();
        // Missing keys give org.json defaults: empty strings for the text fields and 0 for lastqid
        // and wastetime.
        paper.paperId = json.optString("paperid");
        paper.unitname = json.optString("unitname");
        paper.kaoqi = json.optString("kaoqi");
        paper.suff = json.optString("suff");
        paper.lastqid = json.optInt("lastqid");
        paper.wastetime = json.optInt("wastetime");
        putAll(json.optJSONObject("fenzhi"), paper.fenzhi);
        putAll(json.optJSONObject("tixingguize"), paper.tixingguize);
        JSONArray list = json.optJSONArray("list");
        // A missing list leaves the paper with no questions. An item that is not a JSON object
        // makes getJSONObject throw JSONException, which fails the whole parse.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Question question = QuestionParser.fill(new Question(), item);
            // score is copied only when present, so a question without it keeps a null score,
            // which getScore counts as 0 for a subjective question.
            if (item.has("score")) question.setScore(item.getString("score"));
            paper.questionList.add(question);
        }
        return paper;
    }

    private static void putAll(JSONObject json, HashMap<String, String> map) {
        // A null object leaves the map empty. Values are read with optString, so a number such as
        // 2 is stored as "2".
        for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
    }

    private int count(String right) {
        int n = 0;
        // A compound question counts once, with its result derived from its sub-questions.
        for (Question question : questionList) if (right.equals(question.isRight())) n++;
        return n;
    }

    public String getRightNum() {
        return String.valueOf(count("1"));
    }

    public String getWrongNum() {
        return String.valueOf(count("2"));
    }

    public int getAnsewrNum() {
        return count("1") + count("2");
    }

    /** 正确率（百分数，取整）：答对题数占已答题数 */
    public String getAccuracy() {
        // Integer division truncates: 7 right out of 9 answered gives 700 / 9 = 77. With nothing
        // answered it returns "0" instead of dividing by zero.
        return getAnsewrNum() == 0 ? "0" : String.valueOf(count("1") * 100 / getAnsewrNum());
    }

    /** 得分：各题得分之和 */
    public String getRightRecord() {
        double sum = 0;
        for (Question question : questionList) sum += Double.parseDouble(question.getScore(fenzhi));
        return Question.format(sum);
    }

    public List<Question> getQuestionList() {
        return questionList;
    }

    public String getPaperId() {
        return paperId;
    }

    public String getUnitname() {
        return unitname;
    }

    public String getKaoqi() {
        return kaoqi;
    }

    public String getSuff() {
        return suff;
    }

    public int getLastqid() {
        return lastqid;
    }

    public String getLearnType() {
        return learnType;
    }

    public void setLearnType(String learnType) {
        this.learnType = learnType;
    }

    public int getWastetime() {
        return wastetime;
    }

    public void setWastetime(int wastetime) {
        this.wastetime = wastetime;
    }

    /** 本次做题计时（秒） */
    public int getTiming() {
        return timing;
    }

    public void setTiming(int timing) {
        this.timing = timing;
    }

    public String getCurrentaccuracy() {
        return currentaccuracy;
    }

    public void setCurrentaccuracy(String currentaccuracy) {
        this.currentaccuracy = currentaccuracy;
    }

    public HashMap<String, String> getFenzhi() {
        return fenzhi;
    }

    public HashMap<String, String> getTixingguize() {
        return tixingguize;
    }

    public JSONArray getBranchlist() {
        return branchlist;
    }

    public void setBranchlist(JSONArray branchlist) {
        this.branchlist = branchlist;
    }
}
