/* Stub server part: the text book's nodes and text, knowledge-point contents and the users' marks of them. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Textbook {
    private final StubServer server;
    /** uid → kpid → mark ("1" important, "2" difficult, "3" not understood) */
    public final Map<String, Map<String, String>> marks = new HashMap<>();

    Textbook(StubServer s) {
        server = s;
        s.route("/app/getebooknode.ashx", p -> {
            if (server.accounts.session(p.get("sessionid")) == null) return StubServer.fail("请重新登录");
            JsonObject node = node(p.get("ebookunitid"));
            if (node == null) return StubServer.fail("没有该节点");
            Map<String, Object> m = StubServer.ok();
            if (node.has("nodes")) {
                m.put("havenode", "yes");
                List<Map<String, String>> list = new ArrayList<>();
                for (JsonElement n : node.getAsJsonArray("nodes")) list.add(Map.of("ebookid", get(n, "ebookid"), "ebooktitle", get(n, "ebooktitle")));
                m.put("nodelist", list);
            } else {
                m.put("havenode", "no");
                m.put("content", get(node, "content"));
            }
            return m;
        });
        s.route("/App/showknowpoint/markknowpoint_v2.ashx", p -> {
            Map<String, Object> a = server.accounts.session(p.get("sessionid"));
            if (a == null) return StubServer.fail("请重新登录");
            if (!"2".equals(p.get("type")) || !p.getOrDefault("typevalue", "").matches("[0-3]")) return StubServer.fail("标记类型不对");
            if (!inSection(p.get("kpid"), p.get("nodeid"))) return StubServer.fail("没有该知识点");
            marks.computeIfAbsent((String) a.get("uid"), k -> new HashMap<>()).put(p.get("kpid"), p.get("typevalue"));
            return StubServer.ok();
        });
    }

    /** A point's intro and content (HTML), the user's answers to its questions (LearningTimes) and the user's mark (Sign, "0" none). */
    public Map<String, Object> point(String uid, String kpid) {
        JsonObject c = server.seed.getAsJsonObject("kpcontents").getAsJsonObject(kpid);
        List<String> qids = server.knowledge.leaves(q -> q.has("knowpointcode") && q.get("knowpointcode").getAsString().equals(kpid));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Intro", c == null ? "" : get(c, "intro"));
        m.put("Content", c == null ? "" : get(c, "content"));
        m.put("LearningTimes", String.valueOf(server.papers.answers(uid).stream().filter(x -> qids.contains(x.get("qid"))).count()));
        m.put("Sign", marks.getOrDefault(uid, Map.of()).getOrDefault(kpid, "0"));
        return m;
    }

    /** The node of that id, a course's book (ebookid = courseid) included. */
    private JsonObject node(String id) {
        for (JsonElement book : server.seed.getAsJsonArray("ebooks")) {
            JsonObject found = find(book.getAsJsonObject(), id);
            if (found != null) return found;
        }
        return null;
    }

    private static JsonObject find(JsonObject node, String id) {
        if (get(node, "ebookid").equals(id)) return node;
        if (node.has("nodes")) for (JsonElement child : node.getAsJsonArray("nodes")) {
            JsonObject found = find(child.getAsJsonObject(), id);
            if (found != null) return found;
        }
        return null;
    }

    private boolean inSection(String kpid, String nodeid) {
        for (JsonElement unit : server.seed.getAsJsonArray("knowpoints")) {
            for (JsonElement section : unit.getAsJsonObject().getAsJsonArray("sections")) {
                if (!section.getAsJsonObject().get("nodeid").getAsString().equals(nodeid)) continue;
                for (JsonElement kp : section.getAsJsonObject().getAsJsonArray("points")) {
                    if (kp.getAsJsonObject().get("kpid").getAsString().equals(kpid)) return true;
                }
            }
        }
        return false;
    }

    private static String get(JsonElement e, String key) {
        return e.getAsJsonObject().get(key).getAsString();
    }
}
