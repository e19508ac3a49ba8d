/* Stub server part: unit lists by learn type, knowledge points, examination points and the performance report. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;

/**
 * Derives unit accuracy, knowledge-point mastery and a 30-day report from the session user's
 * papers.answers and the seed's units, knowpoints and paper questions. latest records, for each
 * qid, whether the last answer in list order up to a given time was right. A point counts as
 * mastered only when it has leaf questions and every one of their latest answers is right. Each
 * report figure takes every account's whole-period value for an average and a rank. It then takes
 * the user's value for day d, which ends 29−d days before endtime, so day 29 ends at endtime.
 * Answer counts and accuracy use the answers inside the window, while ability and mastery use the
 * state at the window's end.
 */
public class Knowledge {
    private final StubServer server;

    Knowledge(StubServer s) {
        server = s;
        s.route("/App/getunitlistbytype.ashx", p -> {
            String uid = uid(p);
            if (uid == null) return StubServer.fail("请重新登录");
            int courseid = Integer.parseInt(p.get("courseid"));
            Set<Integer> marked = null;
            if (Arrays.asList("7", "12", "13").contains(p.get("type"))) {
                marked = new HashSet<>();
                for (Map<String, Object> q : server.papers.marked(uid, courseid, p.get("type"))) marked.add((Integer) q.get("unitid"));
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonObject u : units(courseid)) {
                int unitid = u.get("unitid").getAsInt();
                if (marked != null && !marked.contains(unitid)) continue;
                Map<String, Boolean> latest = latest(uid, a -> a.get("unitid").equals(unitid), Long.MAX_VALUE);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("unitid", unitid);
                m.put("title", u.get("title").getAsString());
                m.put("accuracy", percent(count(latest.values()), latest.size()));
                list.add(m);
            }
            Map<String, Object> m = StubServer.ok();
            m.put("unitlist", list);
            return m;
        });
        s.route("/app/showknowpoint/getknowpointunit.ashx", p -> {
            String uid = uid(p);
            if (uid == null) return StubServer.fail("请重新登录");
            int courseid = Integer.parseInt(p.get("courseid"));
            Map<String, Boolean> latest = latest(uid, a -> a.get("courseid").equals(courseid), Long.MAX_VALUE);
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonObject u : units(courseid)) {
                JsonObject tree = tree(u.get("unitid").getAsInt());
                if (tree == null) continue;
                List<Map<String, Object>> sections = new ArrayList<>();
                int kps = 0, mastered = 0;
                for (JsonElement section : tree.getAsJsonArray("sections")) {
                    JsonObject n = section.getAsJsonObject();
                    int count = n.getAsJsonArray("points").size(), master = 0;
                    for (JsonElement kp : n.getAsJsonArray("points")) if (mastered(latest, kp)) master++;
                    sections.add(node(n.get("nodeid").getAsString(), n.get("nodename").getAsString(), u, count, master, new ArrayList<>()));
                    kps += count;
                    mastered += master;
                }
                list.add(node("u" + u.get("unitid").getAsString(), u.get("title").getAsString(), u, kps, mastered, sections));
            }
            Map<String, Object> m = StubServer.ok();
            m.put("unitlist", list);
            return m;
        });
        s.route("/app/showknowpoint/getknowpointlist.ashx", p -> {
            String uid = uid(p);
            if (uid == null) return StubServer.fail("请重新登录");
            JsonObject section = section(p.get("nodeid"));
            if (section == null) return StubServer.fail("没有该章节");
            Map<String, Boolean> latest = latest(uid, a -> true, Long.MAX_VALUE);
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonElement e : section.getAsJsonArray("points")) {
                JsonObject kp = e.getAsJsonObject();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("KpId", kp.get("kpid").getAsString());
                m.put("NodeId", p.get("nodeid"));
                m.put("KpName", kp.get("kpname").getAsString());
                m.put("Master", mastered(latest, kp) ? "1" : "0");
                m.putAll(server.textbook.point(uid, kp.get("kpid").getAsString()));
                list.add(m);
            }
            Map<String, Object> m = StubServer.ok();
            m.put("list", list);
            return m;
        });
        s.route("/App/report/mystats.ashx", p -> {
            String uid = uid(p);
            if (uid == null) return StubServer.fail("请重新登录");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long begin = format.parse(p.get("begintime")).getTime(), end = format.parse(p.get("endtime")).getTime() + 999;
            int courseid = Integer.parseInt(p.get("courseid"));
            List<String> questions = new ArrayList<>(), kps = new ArrayList<>();
            for (JsonObject u : units(courseid)) {
                int unitid = u.get("unitid").getAsInt();
                questions.addAll(leaves(q -> q.get("unitid").getAsInt() == unitid));
                JsonObject tree = tree(unitid);
                if (tree != null) for (JsonElement n : tree.getAsJsonArray("sections")) for (JsonElement kp : n.getAsJsonObject().getAsJsonArray("points")) kps.add(kp.getAsJsonObject().get("kpid").getAsString());
            }
            // day -1 is the whole period, day d (0-29) the d-th of its 30 days; ability and mastery are the state at the period's or the day's end
            ToIntBiFunction<String, Integer> ability = (u, day) -> {
                Map<String, Boolean> latest = latest(u, a -> a.get("courseid").equals(courseid), until(end, day));
                return percent((int) questions.stream().filter(q -> Boolean.TRUE.equals(latest.get(q))).count(), questions.size());
            };
            ToIntBiFunction<String, Integer> mastery = (u, day) -> {
                Map<String, Boolean> latest = latest(u, a -> a.get("courseid").equals(courseid), until(end, day));
                return percent((int) kps.stream().filter(kp -> mastered(latest, kp)).count(), kps.size());
            };
            ToIntBiFunction<String, Integer> answered = (u, day) -> window(u, courseid, begin, end, day).size();
            ToIntBiFunction<String, Integer> accuracy = (u, day) -> {
                List<Boolean> answers = window(u, courseid, begin, end, day);
                return percent(count(answers), answers.size());
            };
            Map<String, Object> m = StubServer.ok();
            m.put("stats", figure("score", uid, "scoreArray", ability));
            m.put("master", figure("score", uid, "scoreArray", mastery));
            Map<String, Object> answer = figure("answertimes", uid, "timesArray", answered);
            answer.put("avgtimes", answer.remove("avgscore"));
            answer.remove("total");
            m.put("answer", answer);
            Map<String, Object> rate = figure("accuracy", uid, "arruracyArray", accuracy);
            rate.put("avgaccuracy", rate.remove("avgscore"));
            m.put("accuracy", rate);
            return m;
        });
    }

    private static final long DAY = 24 * 3600 * 1000L;

    private static long until(long end, int day) {
        return day < 0 ? end : end - (29 - day) * DAY;
    }

    /** right or not of each of the user's answers of the course in the period (day -1) or in its d-th day */
    private List<Boolean> window(String uid, int courseid, long begin, long end, int day) {
        long from = day < 0 ? begin : until(end, day) - DAY, to = until(end, day);
        List<Boolean> list = new ArrayList<>();
        for (Map<String, Object> a : server.papers.answers(uid)) {
            long time = (Long) a.get("time");
            if (a.get("courseid").equals(courseid) && time > from && time <= to) list.add((Boolean) a.get("right"));
        }
        return list;
    }

    /** qid → whether the user's latest answer to it (of the answers that pass the filter, up to the time) is right */
    private Map<String, Boolean> latest(String uid, Predicate<Map<String, Object>> filter, long until) {
        Map<String, Boolean> m = new HashMap<>();
        for (Map<String, Object> a : server.papers.answers(uid)) {
            if (filter.test(a) && (Long) a.get("time") <= until) m.put((String) a.get("qid"), (Boolean) a.get("right"));
        }
        return m;
    }

    /** A point is mastered when it has questions and the latest answers to all of them are right. */
    private boolean mastered(Map<String, Boolean> latest, JsonElement kp) {
        return mastered(latest, kp.getAsJsonObject().get("kpid").getAsString());
    }

    private boolean mastered(Map<String, Boolean> latest, String kpid) {
        List<String> qids = leaves(q -> q.has("knowpointcode") && q.get("knowpointcode").getAsString().equals(kpid));
        return !qids.isEmpty() && qids.stream().allMatch(q -> Boolean.TRUE.equals(latest.get(q)));
    }

    /** The answerable questions (a case question's branches, else the question) of the questions of papers.json that pass the filter. */
    List<String> leaves(Predicate<JsonObject> filter) {
        List<String> qids = new ArrayList<>();
        for (JsonElement e : server.seed.getAsJsonObject("papers").getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            if (!filter.test(q)) continue;
            if (q.has("branches")) for (JsonElement b : q.getAsJsonArray("branches")) qids.add(b.getAsJsonObject().get("qid").getAsString());
            else qids.add(q.get("qid").getAsString());
        }
        return qids;
    }

    private List<JsonObject> units(int courseid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.seed.getAsJsonArray("units")) {
            if (e.getAsJsonObject().get("courseid").getAsInt() == courseid) list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static int count(Collection<Boolean> rights) {
        return (int) rights.stream().filter(r -> r).count();
    }

    /** The user of the request's session, or null. */
    private String uid(Map<String, String> p) {
        Map<String, Object> a = server.accounts.session(p.get("sessionid"));
        return a == null ? null : (String) a.get("uid");
    }

    private static Map<String, Object> node(String nodeid, String name, JsonObject unit, int kps, int mastered, List<Map<String, Object>> children) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nodeid", nodeid);
        m.put("nodename", name);
        m.put("unitid", unit.get("unitid").getAsString());
        m.put("kpcount", String.valueOf(kps));
        m.put("chlidcount", String.valueOf(children.size()));
        m.put("masterkpcount", String.valueOf(mastered));
        m.put("childlist", children);
        return m;
    }

    private JsonObject tree(int unitid) {
        for (JsonElement e : server.seed.getAsJsonArray("knowpoints")) {
            if (e.getAsJsonObject().get("unitid").getAsInt() == unitid) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject section(String nodeid) {
        for (JsonElement e : server.seed.getAsJsonArray("knowpoints")) {
            for (JsonElement n : e.getAsJsonObject().getAsJsonArray("sections")) {
                if (n.getAsJsonObject().get("nodeid").getAsString().equals(nodeid)) return n.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * A figure of the report: the user's value over the whole period (day -1), the average over all accounts, the
     * user's rank "x/y" (x = 1 + the accounts with a higher value, y = the accounts) and the value of each of the 30 days.
     */
    private Map<String, Object> figure(String key, String uid, String arrayKey, ToIntBiFunction<String, Integer> value) {
        int mine = value.applyAsInt(uid, -1), sum = 0, higher = 0, n = server.accounts.byName.size();
        for (Map<String, Object> a : server.accounts.byName.values()) {
            int v = value.applyAsInt((String) a.get("uid"), -1);
            sum += v;
            if (v > mine) higher++;
        }
        int[] days = new int[30];
        for (int d = 0; d < 30; d++) days[d] = value.applyAsInt(uid, d);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, String.valueOf(mine));
        m.put("avgscore", String.valueOf(Math.round((float) sum / n)));
        m.put("paiming", (higher + 1) + "/" + n);
        m.put("total", "100");
        m.put(arrayKey, days);
        return m;
    }

    private static int percent(int part, int whole) {
        return whole == 0 ? 0 : part * 100 / whole;
    }
}
