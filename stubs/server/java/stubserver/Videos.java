/* Stub server part: course videos, chapters, live and public courses, chat-room tokens and nicknames, study time. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Videos {
    /** learn type → the course type whose package opens its videos */
    private static final Map<String, String> COURSE_TYPES = Map.of("14", "8", "18", "5", "23", "9");
    private final StubServer server;
    /** uid|courseid|type → seconds of study reported */
    public final Map<String, Integer> studyTime = new HashMap<>();
    /** uid|crosstalk id → last state reported (2 started, 1 finished) */
    public final Map<String, String> crosstalkStates = new HashMap<>();

    Videos(StubServer s) {
        server = s;
        s.route("/App/video/getvideolist.ashx", p -> server.user(p, a -> {
            List<Object> list = new ArrayList<>();
            for (JsonObject c : items("videochapters", p.get("courseid"))) {
                if (!c.get("type").getAsString().equals(p.get("type"))) continue;
                List<Object> units = new ArrayList<>();
                for (JsonElement v : c.getAsJsonArray("videos")) {
                    units.add(Map.of("vid", get(v, "vid"), "title", get(v, "title")));
                }
                list.add(Map.of("first", c.get("title").getAsString(), "second", units));
            }
            return StubServer.with("list", list);
        }));
        s.route("/App/video/getvideocode.ashx", p -> server.user(p, a -> {
            for (JsonObject c : items("videochapters", p.get("courseid"))) {
                for (JsonElement v : c.getAsJsonArray("videos")) {
                    if (get(v, "vid").equals(p.get("vid"))) return videoCode(a, p, v);
                }
            }
            return StubServer.fail("视频不存在");
        }));
        s.route("/App/kpvideo/getnodelist.ashx", p -> server.user(p, a -> {
            List<Object> list = new ArrayList<>();
            for (JsonObject c : items("kpnodes", p.get("courseid"))) {
                List<Object> nodes = new ArrayList<>();
                for (JsonElement n : c.getAsJsonArray("childlist")) nodes.add(Map.of("nodeid", get(n, "nodeid"), "nodename", get(n, "nodename")));
                list.add(Map.of("nodeid", get(c, "nodeid"), "nodename", get(c, "nodename"), "chlidcount", String.valueOf(nodes.size()), "childlist", nodes));
            }
            return StubServer.with("list", list);
        }));
        s.route("/App/kpvideo/getkplist.ashx", p -> server.user(p, a -> {
            JsonObject node = node(p.get("courseid"), p.get("nodeid"));
            if (node == null) return StubServer.fail("章节不存在");
            List<Object> list = new ArrayList<>();
            for (JsonElement k : node.getAsJsonArray("points")) list.add(Map.of("kpid", get(k, "kpid"), "desc", get(k, "desc")));
            return StubServer.with("list", list);
        }));
        s.route("/App/kpvideo/getvideocode.ashx", p -> server.user(p, a -> {
            for (JsonObject c : items("kpnodes", p.get("courseid"))) {
                for (JsonElement n : c.getAsJsonArray("childlist")) {
                    for (JsonElement k : n.getAsJsonObject().getAsJsonArray("points")) {
                        if (get(k, "kpid").equals(p.get("kpid"))) return videoCode(a, p, k);
                    }
                }
            }
            return StubServer.fail("考点不存在");
        }));
        s.route("/App/getcoursebycategory_v3.ashx", p -> {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : server.seed.getAsJsonArray("courses")) {
                JsonObject c = e.getAsJsonObject();
                if (!get(c, "examid").equals(p.get("categoryid"))) continue;
                List<Object> packages = new ArrayList<>();
                for (JsonObject k : items("coursepackages", get(c, "courseid"))) {
                    if (p.get("coursetype") == null || get(k, "coursetype").equals(p.get("coursetype"))) packages.add(k);
                }
                list.add(Map.of("id", c.get("courseid").getAsInt(), "categoryid", get(c, "examid"), "title", get(c, "title"), "package", packages));
            }
            return StubServer.with("courselist", list);
        });
        s.route("/Api/buycourse.ashx", p -> server.user(p, a -> {
            double total = 0;
            List<Object> items = new ArrayList<>();
            for (JsonElement e : StubServer.gson.fromJson(p.get("list"), JsonArray.class)) {
                JsonObject k = find(items("coursepackages", get(e, "courseid")), "coursetype", get(e, "coursetype"));
                if (k == null) return StubServer.fail("课程不存在");
                total += k.get("price").getAsDouble();
                items.add(Map.of("courseid", get(k, "courseid"), "coursetype", get(k, "coursetype")));
            }
            if (items.isEmpty()) return StubServer.fail("请选择购买的课程");
            if (Math.abs(total - Double.parseDouble(p.get("totalprice"))) > 0.001) return StubServer.fail("订单金额不符");
            return server.members.newOrder(p.get("uid"), total, "courses", items);
        }));
        s.route("/App/setremainder.ashx", p -> server.user(p, a -> studied((String) a.get("uid"), p)));
        s.route("/App/changecrosstalkstate.ashx", p -> server.user(p, a -> {
            crosstalkStates.put(a.get("uid") + "|" + p.get("crosstalk_id"), p.get("state"));
            return StubServer.ok();
        }));
        s.route("/App/liveclass/getpubliccourse.ashx", p -> server.user(p, a -> {
            List<JsonObject> all = items("publiccourses", p.get("courseid"));
            Map<String, Object> m = live(all);
            List<Object> replay = new ArrayList<>();
            for (JsonObject c : all) if (c.has("videocode")) replay.add(c);
            m.put("replay", replay);
            return m;
        }));
        s.route("/App/liveclass/getformalcourse_v2.ashx", p -> server.user(p, a -> {
            List<JsonObject> terms = items("formalterms", p.get("courseid"));
            JsonObject term = p.get("termid") == null ? (terms.isEmpty() ? null : terms.get(0)) : find(terms, "id", p.get("termid"));
            if (term == null) return StubServer.fail("没有这一期课程");
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement g : term.getAsJsonArray("groups")) {
                for (JsonElement c : g.getAsJsonObject().getAsJsonArray("second")) all.add(c.getAsJsonObject());
            }
            Map<String, Object> m = live(all);
            m.put("list", term.getAsJsonArray("groups"));
            return m;
        }));
        s.route("/App/liveclass/getformalcourseterm.ashx", p -> server.user(p, a -> {
            List<JsonObject> terms = items("formalterms", p.get("courseid"));
            List<Object> list = new ArrayList<>();
            for (JsonObject t : terms.subList(Math.min(1, terms.size()), terms.size())) {
                list.add(Map.of("id", get(t, "id"), "title", get(t, "title"), "subtitle", get(t, "subtitle")));
            }
            return StubServer.with("list", list);
        }));
        s.route("/Api/getchatroomtoken.ashx", p -> server.user(p, a -> StubServer.with("token", UUID.randomUUID().toString())));
        s.route("/Api/editnickname.ashx", p -> server.user(p, a -> {
            String nickname = p.get("nickname") == null ? "" : p.get("nickname").trim();
            if (nickname.isEmpty() || nickname.length() > 20) return StubServer.fail("昵称为 1 到 20 个字");
            a.put("nickname", nickname);
            return StubServer.ok();
        }));
    }

    /** A free video, or one whose course package the user has paid for, gives its address. */
    private Map<String, Object> videoCode(Map<String, Object> a, Map<String, String> p, JsonElement video) {
        JsonObject v = video.getAsJsonObject();
        boolean free = v.has("free") && v.get("free").getAsBoolean();
        if (!free && !paid((String) a.get("uid"), p.get("courseid"), COURSE_TYPES.get(p.get("type")))) {
            return StubServer.fail("您尚未购买此课程");
        }
        return StubServer.with("videocode", "http://video.example/aly/" + (v.has("vid") ? get(v, "vid") : get(v, "kpid")) + ".mp4");
    }

    private boolean paid(String uid, String courseid, String coursetype) {
        for (Map<String, Object> o : server.members.orders.values()) {
            if (!uid.equals(o.get("uid")) || !Boolean.TRUE.equals(o.get("paid")) || o.get("courses") == null) continue;
            for (Object item : (List<?>) o.get("courses")) {
                if (item.equals(Map.of("courseid", courseid, "coursetype", String.valueOf(coursetype)))) return true;
            }
        }
        return false;
    }

    /** The class on air (one with a stream) and the next one to come (one with neither stream nor replay). */
    private static Map<String, Object> live(List<JsonObject> classes) {
        Map<String, Object> m = StubServer.ok();
        m.put("living", new JsonObject());
        m.put("nextnotice", new JsonObject());
        for (JsonObject c : classes) {
            if (c.has("aly_streamname") && ((JsonObject) m.get("living")).size() == 0) m.put("living", c);
            if (!c.has("aly_streamname") && !c.has("videocode") && ((JsonObject) m.get("nextnotice")).size() == 0) m.put("nextnotice", c);
        }
        return m;
    }

    private JsonObject node(String courseid, String nodeid) {
        for (JsonObject c : items("kpnodes", courseid)) {
            JsonObject n = find(items(c.getAsJsonArray("childlist")), "nodeid", nodeid);
            if (n != null) return n;
        }
        return null;
    }

    /** The seed entries of a list that belong to a course. */
    private List<JsonObject> items(String key, String courseid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : items(server.seed.getAsJsonArray(key))) if (get(o, "courseid").equals(courseid)) list.add(o);
        return list;
    }

    private static List<JsonObject> items(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) if (get(o, key).equals(value)) return o;
        return null;
    }

    private static String get(JsonElement e, String key) {
        JsonElement v = e.getAsJsonObject().get(key);
        return v == null ? "" : v.getAsString();
    }

    /** Adds the seconds of study that a paper or a video reports to its course and learn type. */
    Object studied(String uid, Map<String, String> p) {
        int times = Integer.parseInt(p.get("times"));
        if (times < 0) return StubServer.fail("学习时间不正确");
        studyTime.merge(uid + "|" + p.get("courseid") + "|" + p.get("type"), times, Integer::sum);
        return StubServer.ok();
    }
}
