/* Stub server part: exams, courses, units, posters, the drill, the study history, membership checks. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the course, profile and drill routes, most of them through server.user, from the seed's
 * courses, units, posters and drill settings together with data from members, wallet and papers.
 * The shown courses come from members.shownCourses, and the seed's showncourses only fill in
 * courses it has no state for. mycourse lists the courses whose memberStatus errcode is 0, then
 * the wallet's courses, and pages them with pagecurrent counted from 1 and a default page size of
 * 100. Unit accuracy is the integer percent of right answers between begintime, or 0 when it is
 * empty, and endtime plus 999 ms.
 */
public class Catalog {
    private final StubServer server;
    /** uid → drill settings (brushquestion_number, brushquestion_mode) */
    private final Map<String, JsonObject> settings = new HashMap<>();

    Catalog(StubServer s) {
        server = s;
        for (JsonElement e : s.seed.getAsJsonArray("brushsettings")) settings.put(e.getAsJsonObject().get("uid").getAsString(), e.getAsJsonObject());
        s.route("/Api/getnickname.ashx", p -> {
            for (Map<String, Object> a : s.accounts.byName.values()) {
                if (a.get("uid").equals(p.get("uid"))) return StubServer.with("nickname", a.getOrDefault("nickname", ""));
            }
            return StubServer.fail("该账号不存在");
        });
        s.route("/Api/myaccount_v3.ashx", p -> server.user(p, a -> {
            Map<String, Object> m = StubServer.ok();
            for (String key : new String[]{"linkman", "tel", "email", "qq", "area", "weixin", "idcard", "address", "icon"}) {
                m.put(key, a.getOrDefault(key, ""));
            }
            return m;
        }));
        s.route("/Api/project/checkproject.ashx", p -> server.user(p, a -> StubServer.with("isexist", shown(p.get("uid")).containsValue(1) ? 1 : 0)));
        s.route("/App/brushquestionmode/myset.ashx", p -> server.user(p, a -> {
            Map<String, Object> m = StubServer.ok();
            JsonObject set = settings.get(p.get("uid"));
            if (set != null) {
                m.put("brushquestion_number", set.get("brushquestion_number").getAsInt());
                m.put("brushquestion_mode", set.get("brushquestion_mode").getAsInt());
            }
            return m;
        }));
        s.route("/App/loginout.ashx", p -> {
            s.accounts.sessions.remove(p.get("sessionid"));
            return StubServer.ok();
        });
        s.route("/appad/getlist", p -> StubServer.with("list", StubServer.gson.fromJson(s.seed.get("posters"), List.class)));
        s.route("/course/getbdyshowcourse", p -> server.user(p, a -> {
            Map<String, Integer> shown = shown(p.get("uid"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("courses")) {
                JsonObject c = e.getAsJsonObject();
                Map<String, Object> m = new HashMap<>();
                m.put("courseid", c.get("courseid").getAsInt());
                m.put("title", c.get("title").getAsString());
                m.put("state", shown.getOrDefault(c.get("courseid").getAsString(), 0));
                list.add(m);
            }
            return StubServer.with("list", list);
        }));
        s.route("/Api/mycourse.ashx", p -> server.user(p, a -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("courses")) {
                JsonObject c = e.getAsJsonObject();
                if ((int) s.members.memberStatus(p.get("uid"), c.get("courseid").getAsString()).get("errcode") != 0) continue;
                Map<String, Object> m = new HashMap<>();
                m.put("courseid", c.get("courseid").getAsInt());
                m.put("coursename", c.get("title").getAsString());
                data.add(m);
            }
            data.addAll(s.wallet.courses(p.get("uid"), false));
            int size = Integer.parseInt(p.getOrDefault("pagesize", "100")), from = (Integer.parseInt(p.getOrDefault("pagecurrent", "1")) - 1) * size;
            Map<String, Object> page = new HashMap<>();
            page.put("data", data.subList(Math.min(from, data.size()), Math.min(from + size, data.size())));
            return StubServer.with("val", List.of(page));
        }));
        s.route("/member/isbuymember", p -> server.user(p, a -> s.members.memberStatus(p.get("uid"), p.get("courseid"))));
        s.route("/course/getshuatitimes", p -> server.user(p, a -> StubServer.with("shuatitimes", String.valueOf(s.papers.answers(p.get("uid")).size()))));
        s.route("/App/report/getunitlist.ashx", p -> server.user(p, a -> {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long from = p.getOrDefault("begintime", "").isEmpty() ? 0 : format.parse(p.get("begintime")).getTime();
            long to = format.parse(p.get("endtime")).getTime() + 999;
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("units")) {
                JsonObject u = e.getAsJsonObject();
                if (!u.get("courseid").getAsString().equals(p.get("courseid"))) continue;
                int answered = 0, right = 0;
                for (Map<String, Object> answer : s.papers.answers(p.get("uid"))) {
                    long time = (Long) answer.get("time");
                    if (answer.get("unitid").equals(u.get("unitid").getAsInt()) && time >= from && time <= to) {
                        answered++;
                        if ((Boolean) answer.get("right")) right++;
                    }
                }
                Map<String, Object> m = new HashMap<>();
                m.put("unitid", u.get("unitid").getAsInt());
                m.put("title", u.get("title").getAsString());
                m.put("accuracy", answered == 0 ? 0 : right * 100 / answered);
                list.add(m);
            }
            return StubServer.with("unitlist", list);
        }));
        s.route("/App/studyhistory.ashx", p -> server.user(p, a -> {
            List<Map<String, Object>> all = s.papers.history(p.get("uid"), Integer.parseInt(p.get("courseid")), Integer.parseInt(p.get("state")));
            int size = Integer.parseInt(p.get("pagesize")), from = (Integer.parseInt(p.get("pageindex")) - 1) * size;
            Map<String, Object> m = StubServer.with("count", all.size());
            m.put("val", all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
            return m;
        }));
    }

    /** The courses a user shows on the drill home (courseid → state, 1 shown), with the seed's defaults. */
    private Map<String, Integer> shown(String uid) {
        Map<String, Integer> shown = server.members.shownCourses(uid);
        for (JsonElement e : server.seed.getAsJsonArray("showncourses")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("uid").getAsString().equals(uid)) shown.putIfAbsent(c.get("courseid").getAsString(), 1);
        }
        return shown;
    }

}
