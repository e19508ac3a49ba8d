/* Stub server part: papers, questions, answers, scores, reports, solutions, notes and comments. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Papers {
    private final StubServer server;
    private final JsonObject seed;
    /** qid → question (case-question branches included); branch qid → its case question's qid */
    private final Map<String, JsonObject> questions = new LinkedHashMap<>();
    private final Map<String, String> parents = new HashMap<>();
    private final List<JsonObject> tops = new ArrayList<>();
    private final Map<String, Paper> papers = new LinkedHashMap<>();
    /** uid → qids answered wrong / collected; uid → qid → note */
    private final Map<String, Set<String>> wrong = new HashMap<>(), collected = new HashMap<>();
    private final Map<String, Map<String, String>> notes = new HashMap<>();
    /** qid → comments, each with its replylist */
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    /** qid → {answers, right answers} of all users */
    private final Map<String, int[]> stats = new HashMap<>();
    /** uid → the session studying now */
    private final Map<String, String> online = new HashMap<>();
    private final List<Map<String, Object>> answerLog = new ArrayList<>();

    static class Paper {
        String id, uid, type, title, createtime;
        int courseid, unitid, lastqid, wastetime, state;
        List<String> qids;
        final Map<String, String> answers = new HashMap<>(), ratings = new HashMap<>();
        final Map<String, Integer> times = new HashMap<>();
    }

    interface Handler {
        Object handle(String uid, Map<String, String> p) throws Exception;
    }

    Papers(StubServer s) {
        server = s;
        seed = s.seed.getAsJsonObject("papers");
        for (JsonElement e : seed.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            tops.add(q);
            questions.put(qid(q), q);
            for (JsonObject b : branches(q)) {
                questions.put(qid(b), b);
                parents.put(qid(b), qid(q));
            }
        }
        on("/App/loadpaper/loadinit_v3.2.ashx", this::newPaper);
        on("/App/loadpaper/loadnewpaper.ashx", this::newPaper);
        on("/App/loadpaper/loadrecordpaper.ashx", (uid, p) -> paperJson(paper(uid, p), uid, p.get("sessionid")));
        on("/App/loadinitbylid_v2.ashx", (uid, p) -> paperJson(paper(uid, p), uid, p.get("sessionid")));
        on("/App/getlastpaper.ashx", (uid, p) -> {
            String last = "0";
            for (Paper paper : papers.values()) {
                if (paper.uid.equals(uid) && String.valueOf(paper.courseid).equals(p.get("courseid")) && String.valueOf(paper.unitid).equals(p.get("unitid"))
                        && paper.type.equals(p.get("type")) && paper.state != 1 && !paper.answers.isEmpty()) last = paper.id;
            }
            Map<String, Object> m = StubServer.ok();
            m.put("paperid", last);
            return m;
        });
        on("/App/loadinitbylidcid_v2.ashx", (uid, p) -> {
            Paper paper = paper(uid, p);
            List<Map<String, Object>> list = new ArrayList<>(), branchlist = new ArrayList<>();
            for (String qid : paper.qids) {
                JsonObject q = questions.get(qid);
                List<String> answers = new ArrayList<>(), useranswers = new ArrayList<>();
                for (JsonObject b : branches(q)) {
                    answers.add(answer(b));
                    useranswers.add(paper.answers.getOrDefault(qid(b), ""));
                    branchlist.add(map("qid", qid(b), "useranswer", paper.answers.getOrDefault(qid(b), "")));
                }
                boolean answered = useranswers.stream().anyMatch(a -> !a.isEmpty());
                list.add(map("qid", qid, "answer", q.has("branches") ? String.join(";", answers) : answer(q),
                        "useranswer", q.has("branches") ? (answered ? String.join(";", useranswers) : "") : paper.answers.getOrDefault(qid, ""),
                        "wastetime", String.valueOf(paper.times.getOrDefault(qid, 0)), "quetype", str(q, "quetype"), "enginemode", String.valueOf(engine(q))));
            }
            Map<String, Object> m = StubServer.ok();
            m.put("wastetime", paper.wastetime);
            m.put("currentaccuracy", Arrays.asList("3", "5", "6").contains(paper.type) ? format(score(paper)) : accuracy(paper) + "%");
            m.put("list", list);
            m.put("branchlist", branchlist);
            return m;
        });
        on("/APP/loadpaper/loadquestion_v2.2.ashx", (uid, p) -> {
            JsonObject q = questions.get(p.get("qid"));
            if (q == null) return StubServer.fail("试题不存在");
            Paper paper = papers.get(p.get("paperid"));
            Map<String, Object> m = StubServer.ok();
            m.putAll(item(q, paper != null && paper.uid.equals(uid) ? paper : null, uid));
            return m;
        });
        on("/App/saveanswerinfo.ashx", (uid, p) -> {
            Paper paper = paper(uid, p);
            String qid = p.get("qid"), top = parents.getOrDefault(qid, qid);
            if (!paper.qids.contains(top)) return StubServer.fail("本试卷没有该题");
            int seconds = Integer.parseInt(p.getOrDefault("wastetime", "0"));
            paper.answers.put(qid, p.get("useranswer"));
            paper.times.merge(top, seconds, Integer::sum);
            paper.wastetime += seconds;
            paper.lastqid = Integer.parseInt(p.getOrDefault("lastqid", "0"));
            String result = result(questions.get(qid), paper);
            int[] st = stats.computeIfAbsent(qid, k -> new int[2]);
            st[0]++;
            if ("1".equals(result)) st[1]++;
            if ("2".equals(result)) set(wrong, uid).add(top);
            answerLog.add(map("uid", uid, "qid", qid, "courseid", paper.courseid, "unitid", unitOf(top), "right", "1".equals(result),
                    "time", System.currentTimeMillis()));
            return StubServer.ok();
        });
        on("/App/handinpaper.ashx", (uid, p) -> {
            Paper paper = paper(uid, p);
            paper.state = Integer.parseInt(p.get("state"));
            Map<String, Object> m = StubServer.ok();
            m.put("score", format(score(paper)));
            return m;
        });
        on("/App/rating.ashx", (uid, p) -> {
            Paper paper = paper(uid, p);
            JsonObject q = questions.get(p.get("qid"));
            if (q == null || engine(q) != 4 || !paper.qids.contains(p.get("qid"))) return StubServer.fail("本试卷没有该主观题");
            double score = Double.parseDouble(p.get("score"));
            if (score < 0 || score > full(q)) return StubServer.fail("评分应在 0 到 " + format(full(q)) + " 分之间");
            paper.ratings.put(p.get("qid"), format(score));
            return StubServer.ok();
        });
        on("/App/removeincorrect.ashx", (uid, p) -> set(wrong, uid).remove(p.get("qid")) ? StubServer.ok() : StubServer.fail("该题不在错题库中"));
        on("/App/collect.ashx", (uid, p) -> {
            if (!questions.containsKey(p.get("qid"))) return StubServer.fail("试题不存在");
            if ("1".equals(p.get("state"))) set(collected, uid).add(p.get("qid"));
            else set(collected, uid).remove(p.get("qid"));
            return StubServer.ok();
        });
        on("/App/savenotes.ashx", (uid, p) -> {
            if (!questions.containsKey(p.get("qid"))) return StubServer.fail("试题不存在");
            String content = p.getOrDefault("content", "").trim();
            if (content.isEmpty()) notes(uid).remove(p.get("qid"));
            else notes(uid).put(p.get("qid"), content);
            return StubServer.ok();
        });
        on("/App/getcomments.ashx", (uid, p) -> {
            Map<String, Object> m = StubServer.ok();
            m.put("list", comments.getOrDefault(p.get("qid"), Collections.emptyList()));
            return m;
        });
        on("/App/pushcomment.ashx", (uid, p) -> {
            String content = p.getOrDefault("content", "").trim();
            if (!questions.containsKey(p.get("qid")) || content.isEmpty()) return StubServer.fail("评论内容不能为空");
            int n = comments.values().stream().mapToInt(List::size).sum();
            comments.computeIfAbsent(p.get("qid"), k -> new ArrayList<>()).add(map("commentid", "c" + (n + 1), "uid", uid,
                    "nickname", p.get("nickname"), "content", content, "createtime", now(), "replylist", new ArrayList<>()));
            return StubServer.ok();
        });
        on("/App/pushcommentreply.ashx", (uid, p) -> {
            String content = p.getOrDefault("content", "").trim();
            for (Map<String, Object> c : comments.getOrDefault(p.get("qid"), Collections.emptyList())) {
                if (c.get("commentid").equals(p.get("commentid")) && !content.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> replies = (List<Map<String, Object>>) c.get("replylist");
                    replies.add(map("uid", uid, "nickname", p.get("nickname"), "content", content, "createtime", now()));
                    return StubServer.ok();
                }
            }
            return StubServer.fail("评论不存在");
        });
        on("/App/quitlearning.ashx", (uid, p) -> server.videos.studied(uid, p));
        on("/App/setonline.ashx", (uid, p) -> {
            String studying = online.get(uid);
            if (studying == null || studying.equals(p.get("sessionid"))) return StubServer.ok();
            Map<String, Object> m = StubServer.fail("您的账号在其他地方登录学习");
            m.put("errcode", 40057);
            return m;
        });
        on("/App/setstudystatus.ashx", (uid, p) -> StubServer.ok());
    }

    /** Answers a path for a logged-in user; an unknown session gets errcode 40051. */
    private void on(String path, Handler h) {
        server.route(path, p -> {
            Map<String, Object> a = server.accounts.session(p.get("sessionid"));
            if (a == null) {
                Map<String, Object> m = StubServer.fail("登录已失效，请重新登录");
                m.put("errcode", 40051);
                return m;
            }
            return h.handle((String) a.get("uid"), p);
        });
    }

    /** A new paper of the course: the unit's questions (unitid > 0), a knowledge point's (kpid), the user's wrong (type 7), collected (12) or noted (13) ones, else all. */
    private Object newPaper(String uid, Map<String, String> p) {
        int courseid = Integer.parseInt(p.get("courseid")), unitid = Integer.parseInt(p.getOrDefault("unitid", "-1"));
        String type = p.getOrDefault("type", ""), kpid = p.get("kpid");
        Set<String> marked = marked(uid, type);
        Paper paper = new Paper();
        paper.qids = new ArrayList<>();
        for (JsonObject q : tops) {
            if (courseOf(qid(q)) == courseid && (unitid <= 0 || unitOf(qid(q)) == unitid) && (kpid == null || kpid.equals(str(q, "knowpointcode")))
                    && (marked == null || marked.contains(qid(q)))) paper.qids.add(qid(q));
        }
        if ("0".equals(p.get("isorder"))) Collections.shuffle(paper.qids, server.random);
        paper.uid = uid;
        paper.type = type;
        paper.courseid = courseid;
        paper.unitid = unitid;
        JsonObject unit = find("units", "unitid", unitid);
        paper.title = unit != null ? unit.get("title").getAsString() : find("courses", "courseid", courseid).get("title").getAsString();
        paper.createtime = now();
        if (paper.qids.isEmpty()) return paperJson(paper, uid, p.get("sessionid"));
        paper.id = String.valueOf(5001 + papers.size());
        papers.put(paper.id, paper);
        return paperJson(paper, uid, p.get("sessionid"));
    }

    private Paper paper(String uid, Map<String, String> p) {
        Paper paper = papers.get(p.get("paperid"));
        if (paper == null || !paper.uid.equals(uid)) throw new IllegalArgumentException("no such paper: " + p.get("paperid"));
        return paper;
    }

    private Map<String, Object> paperJson(Paper paper, String uid, String sessionid) {
        online.put(uid, sessionid);
        List<Map<String, Object>> list = new ArrayList<>();
        for (String qid : paper.qids) list.add(item(questions.get(qid), paper, uid));
        Map<String, Object> m = StubServer.ok();
        m.put("paperid", paper.id == null ? "0" : paper.id);
        m.put("unitname", paper.title);
        m.put("lastqid", paper.lastqid);
        m.put("kaoqi", seed.get("kaoqi").getAsString());
        m.put("suff", String.valueOf(paper.courseid));
        m.put("wastetime", paper.wastetime);
        m.put("fenzhi", seed.get("fenzhi"));
        m.put("tixingguize", seed.get("tixingguize"));
        m.put("list", list);
        return m;
    }

    /** A question as the app parses it: its fields, the user's state and its content text (branches alike). */
    private Map<String, Object> item(JsonObject q, Paper paper, String uid) {
        String qid = qid(q);
        Map<String, Object> m = map("qid", qid, "quetype", q.get("quetype").getAsInt(), "enginemode", engine(q));
        if (paper != null) {
            m.put("useranswer", paper.answers.getOrDefault(qid, ""));
            if (paper.ratings.containsKey(qid)) m.put("score", paper.ratings.get(qid));
        }
        m.put("collectstate", set(collected, uid).contains(qid) ? "1" : "0");
        m.put("notecontent", notes(uid).getOrDefault(qid, ""));
        int[] st = stats.getOrDefault(qid, new int[2]);
        m.put("statistics", "共" + st[0] + "人次作答，正确率" + (st[0] == 0 ? 0 : st[1] * 100 / st[0]) + "%");
        if (q.has("knowpoint")) m.put("zhishidian", Collections.singletonList(map("knowpoint", str(q, "knowpoint"), "knowpointcode", str(q, "knowpointcode"))));
        List<String> texts = new ArrayList<>();
        if (q.has("options")) for (JsonElement o : q.getAsJsonArray("options")) texts.add(o.getAsString());
        m.put("content", StubServer.gson.toJson(map("QId", qid, "Title", str(q, "title"), "Stem", str(q, "stem"),
                "Explanation", str(q, "explanation"), "Option", String.join("|", texts), "OptionID", String.join("|", optionIds(q)),
                "OptionList", engine(q) == 4 ? str(q, "answer") : answer(q).replace(',', '|'), "UnitId", String.valueOf(unitOf(parents.getOrDefault(qid, qid))),
                "QGuid", qid, "ThisType", str(q, "quetype"), "videocode", "")));
        if (q.has("branches")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonObject b : branches(q)) list.add(item(b, paper, uid));
            m.put("branchque", list);
        }
        return m;
    }

    /** "0" unanswered, "1" right (a subjective one: answered), "2" wrong; a case question by its branches. */
    String result(JsonObject q, Paper paper) {
        if (q.has("branches")) {
            String r = "1";
            for (JsonObject b : branches(q)) {
                String s = result(b, paper);
                if (s.equals("2")) return "2";
                if (s.equals("0")) r = "0";
            }
            return r;
        }
        String ua = paper.answers.get(qid(q));
        if (ua == null || ua.isEmpty()) return "0";
        if (engine(q) == 4) return "1";
        return ids(ua).equals(ids(answer(q))) ? "1" : "2";
    }

    /** The score: full marks when right, half for a multiple choice missing options but with none wrong, the self-rating of a subjective one, the sum of the branches of a case question. */
    double score(JsonObject q, Paper paper) {
        if (q.has("branches")) {
            double sum = 0;
            for (JsonObject b : branches(q)) sum += score(b, paper);
            return sum;
        }
        if (engine(q) == 4) return Double.parseDouble(paper.ratings.getOrDefault(qid(q), "0"));
        String r = result(q, paper);
        if (r.equals("1")) return full(q);
        boolean partial = r.equals("2") && q.get("quetype").getAsInt() == 2 && ids(answer(q)).containsAll(ids(paper.answers.get(qid(q))));
        return partial ? full(q) / 2 : 0;
    }

    private double score(Paper paper) {
        double sum = 0;
        for (String qid : paper.qids) sum += score(questions.get(qid), paper);
        return sum;
    }

    private int accuracy(Paper paper) {
        int right = 0, answered = 0;
        for (String qid : paper.qids) {
            String r = result(questions.get(qid), paper);
            if (!r.equals("0")) answered++;
            if (r.equals("1")) right++;
        }
        return answered == 0 ? 0 : right * 100 / answered;
    }

    /** A paper's score as handed in and computed now, or null when the paper is unknown. */
    public String score(String paperid) {
        Paper paper = papers.get(paperid);
        return paper == null ? null : format(score(paper));
    }

    /** The user's papers of a course, newest first: state 1 the handed-in ones, otherwise the others that have answers. Each has type, unitid, title, paperid, createtime. */
    public List<Map<String, Object>> history(String uid, int courseid, int state) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Paper paper : papers.values()) {
            if (paper.uid.equals(uid) && paper.courseid == courseid && (state == 1 ? paper.state == 1 : paper.state != 1 && !paper.answers.isEmpty())) {
                list.add(0, map("type", paper.type, "unitid", paper.unitid, "title", paper.title, "paperid", paper.id, "createtime", paper.createtime));
            }
        }
        return list;
    }

    /** The user's wrong ("7"), collected ("12") or noted ("13") questions of a course, each with qid and unitid. */
    public List<Map<String, Object>> marked(String uid, int courseid, String type) {
        List<Map<String, Object>> list = new ArrayList<>();
        Set<String> marked = marked(uid, type);
        for (JsonObject q : tops) {
            if (marked != null && marked.contains(qid(q)) && courseOf(qid(q)) == courseid) list.add(map("qid", qid(q), "unitid", unitOf(qid(q))));
        }
        return list;
    }

    /** The user's answers, oldest first, each with qid, courseid, unitid, right (Boolean) and time (millis). */
    public List<Map<String, Object>> answers(String uid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> a : answerLog) if (a.get("uid").equals(uid)) list.add(a);
        return list;
    }

    private Set<String> marked(String uid, String type) {
        switch (type) {
            case "7": return set(wrong, uid);
            case "12": return set(collected, uid);
            case "13": return notes(uid).keySet();
            default: return null;
        }
    }

    private static Set<String> set(Map<String, Set<String>> sets, String uid) {
        return sets.computeIfAbsent(uid, k -> new HashSet<>());
    }

    private Map<String, String> notes(String uid) {
        return notes.computeIfAbsent(uid, k -> new HashMap<>());
    }

    private JsonObject find(String array, String key, int value) {
        for (JsonElement e : server.seed.getAsJsonArray(array)) {
            if (e.getAsJsonObject().get(key).getAsInt() == value) return e.getAsJsonObject();
        }
        return null;
    }

    private int unitOf(String topQid) {
        return questions.get(topQid).get("unitid").getAsInt();
    }

    private int courseOf(String topQid) {
        return find("units", "unitid", unitOf(topQid)).get("courseid").getAsInt();
    }

    private static List<JsonObject> branches(JsonObject q) {
        List<JsonObject> list = new ArrayList<>();
        if (q.has("branches")) for (JsonElement b : q.getAsJsonArray("branches")) list.add(b.getAsJsonObject());
        return list;
    }

    private static String qid(JsonObject q) {
        return q.get("qid").getAsString();
    }

    private static String str(JsonObject q, String key) {
        return q.has(key) ? q.get(key).getAsString() : "";
    }

    private static int engine(JsonObject q) {
        return q.has("enginemode") ? q.get("enginemode").getAsInt() : 1;
    }

    private double full(JsonObject q) {
        JsonElement full = seed.getAsJsonObject("fenzhi").get(str(q, "quetype"));
        return full == null ? 1 : full.getAsDouble();
    }

    /** Option ids: the qid followed by the option's number. */
    private static List<String> optionIds(JsonObject q) {
        List<String> ids = new ArrayList<>();
        JsonArray options = q.getAsJsonArray("options");
        for (int i = 0; options != null && i < options.size(); i++) ids.add(qid(q) + (i + 1));
        return ids;
    }

    /** The right answer: option ids joined by "," (from the seed's letters), or the reference text of a subjective one. */
    private static String answer(JsonObject q) {
        if (engine(q) == 4 || q.has("branches")) return str(q, "answer");
        List<String> ids = new ArrayList<>();
        for (char c : str(q, "answer").toCharArray()) ids.add(optionIds(q).get(c - 'A'));
        return String.join(",", ids);
    }

    private static List<String> ids(String answer) {
        List<String> list = new ArrayList<>(Arrays.asList(answer.split(",")));
        Collections.sort(list);
        return list;
    }

    private static String format(double d) {
        return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
