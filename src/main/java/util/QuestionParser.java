/*
 * Turns one question entry of a paper reply into a Question. parse reads the nested content JSON
 * text and copies a fixed key set into a map, with optString giving "" for each absent key. fill
 * combines that map with the entry's own fields, recurses into branchque so each sub-question is
 * filled the same way, and finally marks the question as having its details loaded.
 */
package util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.talnono.domain.Question;

/** 试题内容 content 为 JSON 文本，取其中的题干、选项、解析等字段（缺少的字段为 ""） */
public class QuestionParser {
    private static final String[] KEYS = {"Title", "UnitId", "QGuid", "Stem", "Extent", "ThisType", "PageCode",
            "Explanation", "Option", "OptionID", "QId", "OptionList", "videocode"};

    /**
     * Throws JSONException when content is not a JSON object, and fill passes that on.
     */
    public static Map<String, String> parse(String content) throws JSONException {
        JSONObject json = new JSONObject(content);
        Map<String, String> map = new HashMap<String, String>();
        for (String key : KEYS) {
            map.put(key, json.optString(key));
        }
        return map;
    }

    /** 由接口返回的一道题（qid、quetype、enginemode、useranswer、content、collectstate、notecontent、zhishidian、branchque）填好试题 */
    public static Question fill(Question question, JSONObject item) throws JSONException {
        // A missing content field becomes "{}", so every map value is then "".
        Map<String, String> map = parse(item.optString("content", "{}"));
        // The entry's qid wins; the QId inside content is used only when qid is absent.
        question.setqId(item.optString("qid", map.get("QId")));
        question.setTitle(map.get("Title"));
        question.setStem(map.get("Stem"));
        question.setExplanation(map.get("Explanation"));
        question.setOption(map.get("Option"));
        question.setOptionID(map.get("OptionID"));
        question.setOptionList(map.get("OptionList"));
        // Must come after setOptionList, because it joins what the getter returns for the value
        // just set.
        question.setAnswers(TextUtils.join(",", question.getOptionList()));
        // Never null here, because parse stores "" for missing keys.
        question.setVideocode(map.get("videocode").trim());
        question.setUnitId(map.get("UnitId"));
        // When quetype or enginemode is absent, the value already on the passed-in Question is
        // kept.
        question.setType(item.optInt("quetype", question.getType()));
        question.setEnginemode(item.optInt("enginemode", question.getEnginemode()));
        // Overwritten only when present, so an answer already on the Question survives a reply
        // without useranswer.
        if (item.has("useranswer")) question.setUseranswer(item.getString("useranswer"));
        question.setCollectState(item.optString("collectstate"));
        question.setNoteContent(item.optString("notecontent"));
        // Builds two parallel newline-joined strings: points A and B with codes k1 and k2 give
        // "A\nB" and "k1\nk2", so line i of one matches line i of the other. Without zhishidian,
        // the earlier values stay.
        JSONArray points = item.optJSONArray("zhishidian");
        if (points != null) {
            String[] names = new String[points.length()], codes = new String[points.length()];
            for (int i = 0; i < points.length(); i++) {
                names[i] = points.getJSONObject(i).optString("knowpoint");
                codes[i] = points.getJSONObject(i).optString("knowpointcode");
            }
            question.setZhishidian(TextUtils.join("\n", names));
            question.setKnowcontent(TextUtils.join("\n", codes));
        }
        JSONArray branches = item.optJSONArray("branchque");
        if (branches != null) {
            ArrayList<Question> list = new ArrayList<Question>();
            for (int i = 0; i < branches.length(); i++) {
                // Recursion depth follows the nesting of branchque in the reply.
                list.add(fill(new Question(), branches.getJSONObject(i)));
            }
            question.setBranchque(list);
        }
        question.setHasLoadDetail(true);
        return question;
    }
}
