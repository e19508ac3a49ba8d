/* Stub server part: memberships, orders, payment, balance and the course shown on the home page. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Members {
    private final StubServer server;
    /** membership option id → {id, courseid, price, expirationdate} */
    private final Map<String, JsonObject> prices = new LinkedHashMap<>();
    /** uid → courseid → end of membership / trial (ms) */
    private final Map<String, Map<String, Long>> members = new HashMap<>(), trials = new HashMap<>();
    public final Map<String, Double> balances = new HashMap<>();
    public final Map<String, Integer> bkgold = new HashMap<>();
    /** uid → courseid → state shown on the home page (1 shown) */
    private final Map<String, Map<String, Integer>> shown = new HashMap<>();
    /** orderid → order; out_trade_no → trade */
    public final Map<String, Map<String, Object>> orders = new LinkedHashMap<>(), trades = new LinkedHashMap<>();
    private final KeyPair alipayKeys;

    Members(StubServer s) {
        server = s;
        long now = System.currentTimeMillis();
        for (JsonElement e : s.seed.getAsJsonArray("memberprices")) prices.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        for (JsonElement e : s.seed.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            of(members, m.get("uid").getAsString()).put(m.get("courseid").getAsString(), now + m.get("days").getAsLong() * 86400000L);
        }
        for (JsonElement e : s.seed.getAsJsonArray("trials")) {
            JsonObject m = e.getAsJsonObject();
            of(trials, m.get("uid").getAsString()).put(m.get("courseid").getAsString(), now + m.get("seconds").getAsLong() * 1000L);
        }
        for (JsonElement e : s.seed.getAsJsonArray("balances")) {
            JsonObject m = e.getAsJsonObject();
            balances.put(m.get("uid").getAsString(), m.get("balance").getAsDouble());
            bkgold.put(m.get("uid").getAsString(), m.get("bkgold").getAsInt());
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            alipayKeys = generator.generateKeyPair();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        s.route("/member/getcoursememberlist", p -> server.user(p, a -> {
            List<Object> list = new ArrayList<>();
            for (JsonObject m : prices.values()) if (m.get("courseid").getAsString().equals(p.get("courseid"))) list.add(m);
            return StubServer.with("list", list);
        }));
        s.route("/App/getcourselistbycourseid.ashx", p -> {
            JsonObject course = course(p.get("courseid"));
            if (course == null) return StubServer.fail("课程不存在");
            List<Object> list = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("courses")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("examid").equals(course.get("examid"))) list.add(Map.of("id", c.get("courseid").getAsString(), "title", c.get("title").getAsString()));
            }
            return StubServer.with("courselist", list);
        });
        s.route("/member/getmycoursemember", p -> server.user(p, a -> {
            List<Object> list = new ArrayList<>();
            of(members, p.get("uid")).forEach((courseid, end) -> {
                JsonObject c = course(courseid);
                if (end > System.currentTimeMillis() && c != null && c.get("examid").getAsString().equals(p.get("categoryid"))) {
                    list.add(Map.of("courseid", courseid, "coursename", c.get("title").getAsString(), "endtime", end));
                }
            });
            return StubServer.with("list", list);
        }));
        s.route("/Api/buymember.ashx", p -> server.user(p, a -> {
            double total = 0;
            List<String> ids = new ArrayList<>();
            for (JsonElement e : StubServer.gson.fromJson(p.get("list"), com.google.gson.JsonArray.class)) {
                JsonObject m = prices.get(e.getAsJsonObject().get("memberid").getAsString());
                if (m == null) return StubServer.fail("会员类型不存在");
                total += m.get("price").getAsDouble();
                ids.add(m.get("id").getAsString());
            }
            if (ids.isEmpty()) return StubServer.fail("请选择购买课程时间");
            Map<String, Object> m = newOrder(p.get("uid"), total, "memberids", ids);
            orders.get((String) m.get("orderid")).put("market", p.get("market"));
            return m;
        }));
        s.route("/Api/checkorder_v2.1.ashx", p -> order(p, o -> {
            if (Math.abs(Double.parseDouble((String) o.get("orderprice")) - Double.parseDouble(p.get("amountdue"))) > 0.001) return StubServer.fail("订单金额不符");
            return StubServer.with("step", (Boolean) o.get("paid") ? "qianyue" : "zhifu");
        }));
        s.route("/user/getrechargeinfo", p -> server.user(p, a -> {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("paygateways")) {
                JsonObject g = e.getAsJsonObject();
                if (!("|" + p.get("type") + "|").contains("|" + g.get("type").getAsString() + "|")) continue;
                JsonObject parameter = g.getAsJsonObject("parameter").deepCopy();
                if (g.get("type").getAsString().endsWith("alipay")) {
                    parameter.addProperty("PRIVATE", Base64.getEncoder().encodeToString(alipayKeys.getPrivate().getEncoded()));
                    parameter.addProperty("PUBLIC", Base64.getEncoder().encodeToString(alipayKeys.getPublic().getEncoded()));
                }
                list.add(Map.of("type", g.get("type").getAsString(), "gateway", g.get("gateway").getAsString(),
                        "parameter", encrypt(parameter.toString(), s.seed.get("paykey").getAsString())));
            }
            return StubServer.with("list", list);
        }));
        s.route("/Api/createpayorder.ashx", p -> order(p, o -> {
            if ((Boolean) o.get("paid")) return StubServer.fail("订单已支付");
            if (Math.abs(Double.parseDouble((String) o.get("orderprice")) - Double.parseDouble(p.get("orderprice"))) > 0.001) return StubServer.fail("订单金额不符");
            List<?> ids = (List<?>) o.get("memberids");
            String subject = ids == null ? "课程订单" : course(prices.get(ids.get(0)).get("courseid").getAsString()).get("title").getAsString() + "会员";
            return trade(p, o.get("orderid"), Double.parseDouble(p.get("orderprice")), subject);
        }));
        s.route("/Api/accountrecharge.ashx", p -> server.user(p, a -> {
            double price = Double.parseDouble(p.get("price"));
            return price <= 0 ? StubServer.fail("充值金额不正确") : trade(p, null, price, "账户充值");
        }));
        s.route("/Api/unifiedorder.ashx", p -> server.user(p, a -> {
            Map<String, Object> t = trades.get(p.get("orderid"));
            if (t == null || !t.get("uid").equals(p.get("uid"))) return StubServer.fail("订单不存在");
            t.put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""));
            return StubServer.with("prepay_id", t.get("prepay_id"));
        }));
        s.route("/Api/getxieyiparameter.ashx", p -> server.user(p, a -> {
            for (Map<String, Object> o : orders.values()) {
                if (o.get("orderguid").equals(p.get("orderguid")) && o.get("uid").equals(p.get("uid"))) {
                    JsonObject m = prices.get(((List<?>) o.get("memberids")).get(0));
                    String name = a.get("linkman") != null ? (String) a.get("linkman") : (String) a.get("username");
                    return StubServer.with("agreement", String.format(s.seed.get("xieyi").getAsString(), name,
                            course(m.get("courseid").getAsString()).get("title").getAsString(), m.get("expirationdate").getAsString(), o.get("orderid"), o.get("orderprice")));
                }
            }
            return StubServer.fail("订单不存在");
        }));
        s.route("/Api/mybalance.ashx", p -> server.user(p, a -> {
            Map<String, Object> m = StubServer.with("balance", balances.getOrDefault(p.get("uid"), 0.0));
            m.put("bkgold", String.format("%d.00", bkgold.getOrDefault(p.get("uid"), 0)));
            return m;
        }));
        s.route("/course/setbdyshowcourse", p -> server.user(p, a -> {
            if (course(p.get("courseid")) == null) return StubServer.fail("课程不存在");
            of(shown, p.get("uid")).put(p.get("courseid"), Integer.parseInt(p.get("state")));
            return StubServer.ok();
        }));
    }

    /** The courses a user has set to be shown on the home page: courseid → state (1 shown). */
    public Map<String, Integer> shownCourses(String uid) {
        return of(shown, uid);
    }

    /** The reply of the membership check: errcode 0 member, 1 trial (remainingtime in seconds), 2 neither. */
    public Map<String, Object> memberStatus(String uid, String courseid) {
        long now = System.currentTimeMillis();
        if (of(members, uid).getOrDefault(courseid, 0L) > now) return StubServer.ok();
        long trial = of(trials, uid).getOrDefault(courseid, 0L) - now;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", trial > 0 ? 1 : 2);
        m.put("errmsg", trial > 0 ? "试用中，" : "您还不是会员，请购买课程");
        m.put("remainingtime", trial > 0 ? (int) (trial / 1000) : 0);
        return m;
    }

    /** Encrypts as the app's net.CryptoUtil decrypts: AES/CBC/PKCS5Padding, key SHA-256(key), IV first, Base64. */
    public static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[16];
        new java.security.SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + data.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(data, 0, all, 16, data.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /** Opens an unpaid order of the user for the total, what it buys under the key; answers its id, guid and price. */
    Map<String, Object> newOrder(String uid, double total, String key, Object items) {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderid", String.valueOf(20000 + orders.size() + 1));
        order.put("orderguid", UUID.randomUUID().toString());
        order.put("orderprice", String.format("%.2f", total));
        order.put("uid", uid);
        order.put(key, items);
        order.put("paid", false);
        orders.put((String) order.get("orderid"), order);
        Map<String, Object> m = StubServer.ok();
        for (String k : new String[]{"orderid", "orderguid", "orderprice"}) m.put(k, order.get(k));
        return m;
    }

    /** Runs the action for the user's own order named by orderid and orderguid. */
    private Object order(Map<String, String> p, StubServer.Action action) throws Exception {
        return server.user(p, a -> {
            Map<String, Object> o = orders.get(p.get("orderid"));
            return o == null || !o.get("orderguid").equals(p.get("orderguid")) || !o.get("uid").equals(p.get("uid"))
                    ? StubServer.fail("订单不存在") : action.run(o);
        });
    }

    private Map<String, Object> trade(Map<String, String> p, Object orderid, double price, String subject) {
        String no = "T" + System.currentTimeMillis() + trades.size();
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("uid", p.get("uid"));
        t.put("orderid", orderid);
        t.put("price", price);
        t.put("gateway", p.get("gateway"));
        trades.put(no, t);
        Map<String, Object> m = StubServer.with("out_trade_no", no);
        m.put("subject", subject);
        m.put("body", subject);
        m.put("total_fee", String.format("%.2f", price));
        return m;
    }

    private JsonObject course(String courseid) {
        for (JsonElement e : server.seed.getAsJsonArray("courses")) {
            if (e.getAsJsonObject().get("courseid").getAsString().equals(courseid)) return e.getAsJsonObject();
        }
        return null;
    }

    private static <V> Map<String, V> of(Map<String, Map<String, V>> map, String uid) {
        return map.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }
}
