/* Stub server part: bought courses (valid, expired, frozen), their upgrades and added hours, coupons, exam types, paying an order from the balance. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Wallet {
    private static final long DAY = 86400000L;
    private final StubServer server;
    /** uid → courseid → bought course (its fields as mycourse.ashx sends them, and "end" in ms) */
    public final Map<String, Map<String, Map<String, Object>>> courses = new HashMap<>();

    Wallet(StubServer s) {
        server = s;
        for (JsonElement e : s.seed.getAsJsonArray("mycourses")) {
            Map<String, Object> c = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(f -> c.put(f.getKey(), f.getValue().getAsString()));
            c.put("end", System.currentTimeMillis() + e.getAsJsonObject().get("days").getAsLong() * DAY);
            c.remove("days");
            c.put("coursename", title((String) c.get("courseid")));
            of((String) c.remove("uid")).put((String) c.get("courseid"), c);
        }
        s.route("/Api/mycourse_expired.ashx", p -> server.user(p, a -> StubServer.with("val", List.of(Map.of("data", courses(p.get("uid"), true))))));
        s.route("/Api/mycoupon.ashx", p -> server.user(p, a -> {
            boolean invalid = "1".equals(p.get("isexpired"));
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            List<Object> list = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("coupons")) {
                JsonObject c = e.getAsJsonObject();
                boolean valid = !c.has("used") && c.get("validtime").getAsString().compareTo(today) >= 0;
                if (c.get("uid").getAsString().equals(p.get("uid")) && valid != invalid) list.add(c);
            }
            return StubServer.with("list", list);
        }));
        s.route("/App/getcategory.ashx", p -> {
            List<Object> bigclass = new ArrayList<>();
            for (JsonElement t : s.seed.getAsJsonArray("examtypes")) {
                List<Object> smallclass = new ArrayList<>();
                for (JsonElement id : t.getAsJsonObject().getAsJsonArray("exams")) {
                    for (JsonElement x : s.seed.getAsJsonArray("exams")) {
                        if (x.getAsJsonObject().get("id").equals(id)) smallclass.add(Map.of("id", id.getAsString(), "title", x.getAsJsonObject().get("title").getAsString()));
                    }
                }
                bigclass.add(Map.of("id", t.getAsJsonObject().get("id").getAsString(), "title", t.getAsJsonObject().get("title").getAsString(), "smallclass", smallclass));
            }
            return StubServer.with("bigclass", bigclass);
        });
        s.route("/api/buyadded_v2.ashx", p -> server.user(p, a -> {
            double total = 0;
            List<Object> items = new ArrayList<>();
            for (JsonElement e : StubServer.gson.fromJson(p.get("list"), JsonArray.class)) {
                String courseid = e.getAsJsonObject().get("courseid").getAsString(), typeid = e.getAsJsonObject().get("typeid").getAsString();
                JsonObject option = null;
                for (JsonObject o : options(p.get("uid"), courseid)) if (o.get("typeid").getAsString().equals(typeid)) option = o;
                if (option == null) return StubServer.fail("该课程不能升级或增加学时");
                total += option.get("price").getAsDouble();
                items.add(option);
            }
            if (items.isEmpty()) return StubServer.fail("请选择升级或增加学时的课程");
            if (Math.abs(total - Double.parseDouble(p.get("totalprice"))) > 0.001) return StubServer.fail("订单金额不符");
            return server.members.newOrder(p.get("uid"), total, "added", items);
        }));
        s.route("/Api/balancepay.ashx", p -> server.user(p, a -> {
            Map<String, Object> o = server.members.orders.get(p.get("orderid"));
            if (o == null || !o.get("orderguid").equals(p.get("orderguid")) || !o.get("uid").equals(p.get("uid"))) return StubServer.fail("订单不存在");
            if ((Boolean) o.get("paid")) return StubServer.fail("订单已支付");
            if (o.get("courses") == null && o.get("added") == null) return StubServer.fail("该订单不能用余额支付");
            double price = Double.parseDouble((String) o.get("orderprice")), balance = server.members.balances.getOrDefault(p.get("uid"), 0.0);
            if (Math.abs(price - Double.parseDouble(p.get("orderprice"))) > 0.001) return StubServer.fail("订单金额不符");
            if (price > balance + 0.001) return StubServer.fail("余额不足，请充值或选择其他支付方式");
            server.members.balances.put(p.get("uid"), balance - price);
            o.put("paid", true);
            settle(p.get("uid"), o);
            return StubServer.ok();
        }));
    }

    /** A paid order: bought classes give (or renew) the course for a year; an upgrade changes its class, added hours add to it. */
    private void settle(String uid, Map<String, Object> order) {
        if (order.get("courses") != null) {
            for (Object item : (List<?>) order.get("courses")) {
                Map<?, ?> i = (Map<?, ?>) item;
                JsonObject k = null;
                for (JsonElement e : server.seed.getAsJsonArray("coursepackages")) {
                    JsonObject x = e.getAsJsonObject();
                    if (x.get("courseid").getAsString().equals(i.get("courseid")) && x.get("coursetype").getAsString().equals(i.get("coursetype"))) k = x;
                }
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("courseid", i.get("courseid"));
                c.put("coursename", title((String) i.get("courseid")));
                c.put("coursetype", k.get("title").getAsString());
                c.put("studytime", k.get("xueshi").getAsString());
                c.put("remaindertime", k.get("xueshi").getAsString());
                c.put("curstate", "1");
                c.put("agreementid", order.get("orderid"));
                c.put("isvideo", "1");
                c.put("isyearsquestion", "0");
                c.put("end", System.currentTimeMillis() + 365 * DAY);
                of(uid).put((String) i.get("courseid"), c);
            }
        } else {
            for (Object item : (List<?>) order.get("added")) {
                JsonObject o = (JsonObject) item;
                Map<String, Object> c = of(uid).get(o.get("courseid").getAsString());
                if (o.has("coursetype")) c.put("coursetype", o.get("coursetype").getAsString());
                if (o.has("hours")) {
                    for (String key : new String[]{"studytime", "remaindertime"}) {
                        c.put(key, String.valueOf(Integer.parseInt((String) c.get(key)) + o.get("hours").getAsInt()));
                    }
                }
            }
        }
    }

    /** The user's bought courses, valid or expired, as mycourse.ashx sends them; a valid one carries its upgrade and added-hours options. */
    public List<Map<String, Object>> courses(String uid, boolean expired) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : of(uid).values()) {
            if ((long) c.get("end") < System.currentTimeMillis() != expired) continue;
            Map<String, Object> m = new LinkedHashMap<>(c);
            m.put("courseid", Integer.parseInt((String) c.get("courseid")));
            m.put("endtime", new SimpleDateFormat("yyyy-MM-dd").format(new Date((long) m.remove("end"))));
            if (!expired) {
                List<Object> update = new ArrayList<>(), addtime = new ArrayList<>();
                for (JsonObject o : options(uid, (String) c.get("courseid"))) {
                    Map<String, Object> u = Map.of("courseid", o.get("courseid").getAsString(), "coursename", o.get("coursename").getAsString(),
                            "typeid", o.get("typeid").getAsString(), "price", o.get("price").getAsDouble());
                    (o.has("hours") ? addtime : update).add(u);
                }
                m.put("update", update);
                m.put("addtime", addtime);
            }
            list.add(m);
        }
        return list;
    }

    /** The upgrades and added hours offered for a valid, not frozen course of the user: an upgrade to the class it already has is not offered. */
    private List<JsonObject> options(String uid, String courseid) {
        List<JsonObject> list = new ArrayList<>();
        Map<String, Object> c = of(uid).get(courseid);
        if (c == null || (long) c.get("end") < System.currentTimeMillis() || "2".equals(c.get("curstate"))) return list;
        for (JsonElement e : server.seed.getAsJsonArray("courseoptions")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("courseid").getAsString().equals(courseid) && !(o.has("coursetype") && o.get("coursetype").getAsString().equals(c.get("coursetype")))) list.add(o);
        }
        return list;
    }

    private String title(String courseid) {
        for (JsonElement e : server.seed.getAsJsonArray("courses")) {
            if (e.getAsJsonObject().get("courseid").getAsString().equals(courseid)) return e.getAsJsonObject().get("title").getAsString();
        }
        return "";
    }

    private Map<String, Map<String, Object>> of(String uid) {
        return courses.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

}
