/* Stub server part: notices, feedback, member tiers, rebates, invitations, withdrawals and the change of exam period. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps, per uid, the notices read, rebates, invitations and withdrawals, plus feedback and
 * exam-period indexes. The seeded records lose their uid field when they are grouped by uid. The
 * balance is the sum of the rebate amounts minus the sum of the withdrawal amounts, so a
 * withdrawal counts as soon as it is added at the front. It must be a positive whole number no
 * larger than that balance, with complete payee fields and the account's idcard. A period change
 * sends a code keyed kq plus uid, then moves the uid/courseid index one step, but not past the
 * last examperiods entry. Pages start at 1, and pagecount rounds up, so 7 records at size 5 give
 * 2.
 */
public class Centre {
    private final StubServer server;
    /** uid → mids read */
    private final Map<String, Set<String>> read = new HashMap<>();
    public final List<Map<String, String>> feedback = new ArrayList<>();
    /** uid → rebates, invitations, withdrawals (newest first) */
    private final Map<String, List<Map<String, Object>>> rebates = new HashMap<>(), invites = new HashMap<>();
    public final Map<String, List<Map<String, Object>>> withdrawals = new HashMap<>();
    /** uid/courseid → index of the exam period in the seed's examperiods */
    private final Map<String, Integer> periods = new HashMap<>();

    Centre(StubServer s) {
        server = s;
        load("rebates", rebates);
        load("invites", invites);
        load("withdrawals", withdrawals);
        s.route("/app/message/userMsgList", p -> {
            if (p.get("uid") == null) return StubServer.fail("缺少用户");
            List<Object> data = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("notices")) {
                String mid = e.getAsJsonObject().get("mid").getAsString();
                data.add(Map.of("mid", mid, "title", e.getAsJsonObject().get("title").getAsString(),
                        "ifread", read.getOrDefault(p.get("uid"), Set.of()).contains(mid) ? "1" : "0"));
            }
            return StubServer.with("data", data);
        });
        s.route("/app/message/getEditR", p -> {
            for (JsonElement e : s.seed.getAsJsonArray("notices")) {
                if (e.getAsJsonObject().get("mid").getAsString().equals(p.get("mid")) && p.get("uid") != null) {
                    read.computeIfAbsent(p.get("uid"), k -> new HashSet<>()).add(p.get("mid"));
                    return StubServer.with("content", e.getAsJsonObject().get("content").getAsString());
                }
            }
            return StubServer.fail("通知不存在");
        });
        s.route("/App/feedback.ashx", p -> {
            if (p.getOrDefault("content", "").trim().isEmpty()) return StubServer.fail("反馈内容为空");
            feedback.add(Map.of("uid", p.getOrDefault("uid", ""), "content", p.get("content"), "tel", p.getOrDefault("tel", "")));
            return StubServer.ok();
        });
        s.route("/Api/member/mymembertype.ashx", p -> server.user(p, a -> {
            Map<String, Object> m = StubServer.ok();
            m.putAll(Map.of("membertype", "ordinary", "title", "普通会员", "discount", 1.0, "expirydate", ""));
            for (JsonElement e : s.seed.getAsJsonArray("membertypes")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("uid").getAsString().equals(p.get("uid"))) {
                    for (String key : new String[]{"membertype", "title", "discount", "expirydate"}) m.put(key, t.get(key).getAsString());
                }
            }
            return m;
        }));
        s.route("/Api/fanli/myfanlijin.ashx", p -> server.user(p, a -> {
            Map<String, Object> m = StubServer.with("total", String.format("%.2f", total(p.get("uid"))));
            m.put("balance", String.format("%.2f", balance(p.get("uid"))));
            return m;
        }));
        s.route("/Api/fanli/fanliresult.ashx", p -> server.user(p, a -> page(rebates, p)));
        s.route("/Api/fanli/recommendresult.ashx", p -> server.user(p, a -> page(invites, p)));
        s.route("/Api/fanli/tixianresult.ashx", p -> server.user(p, a -> page(withdrawals, p)));
        s.route("/Api/fanli/tixian.ashx", p -> server.user(p, a -> {
            int amount;
            try {
                amount = Integer.parseInt(p.get("exchangeamount"));
            } catch (NumberFormatException e) {
                return StubServer.fail("请输入整数金额");
            }
            if (amount <= 0 || amount > balance(p.get("uid"))) return StubServer.fail("输入金额超出可提现金额");
            for (String key : new String[]{"truename", "bankcardnumber", "bankaddress"}) {
                if (p.getOrDefault(key, "").isEmpty()) return StubServer.fail("收款人信息不完整");
            }
            if (!p.get("idcard").equals(a.get("idcard"))) return StubServer.fail("身份证号码与账号不符");
            String address = p.get("bankaddress");
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("exchangeamount", String.valueOf(amount));
            w.put("addtime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            w.put("exchangetype", "提现");
            w.put("bankname", address.contains("银行") ? address.substring(0, address.indexOf("银行") + 2) : address);
            w.put("bankaddress", address);
            w.put("bankcardnumber", p.get("bankcardnumber"));
            w.put("truename", p.get("truename"));
            w.put("state", "审核中");
            w.put("remark", "");
            withdrawals.computeIfAbsent(p.get("uid"), k -> new ArrayList<>()).add(0, w);
            Map<String, Object> m = StubServer.ok();
            m.put("errmsg", "提现申请已提交");
            return m;
        }));
        s.route("/Api/changekq/sendyzm.ashx", p -> server.user(p, a -> {
            if (!course(p.get("token"))) return StubServer.fail("请先选择课程");
            if (!String.valueOf(a.get("tel")).equals(p.get("mobile"))) return StubServer.fail("手机号码与账号不符");
            return s.accounts.send("kq" + p.get("uid"), p.get("mobile"));
        }));
        s.route("/Api/changekq/checkyzm.ashx", p -> server.user(p, a -> {
            String key = p.get("uid") + "/" + p.get("token");
            int next = periods.getOrDefault(key, 0) + 1;
            if (!course(p.get("token")) || next >= s.seed.getAsJsonArray("examperiods").size()) return StubServer.fail("没有可更换的考期");
            if (!s.accounts.check("kq" + p.get("uid"), p.get("yzm"))) return StubServer.fail("验证码错误");
            periods.put(key, next);
            return StubServer.ok();
        }));
    }

    /** The exam period of the user's course. */
    public String examPeriod(String uid, String courseid) {
        return server.seed.getAsJsonArray("examperiods").get(periods.getOrDefault(uid + "/" + courseid, 0)).getAsString();
    }

    public double balance(String uid) {
        double out = 0;
        for (Map<String, Object> w : withdrawals.getOrDefault(uid, List.of())) out += Double.parseDouble((String) w.get("exchangeamount"));
        return total(uid) - out;
    }

    private double total(String uid) {
        double sum = 0;
        for (Map<String, Object> r : rebates.getOrDefault(uid, List.of())) sum += Double.parseDouble((String) r.get("amount"));
        return sum;
    }

    private boolean course(String courseid) {
        for (JsonElement e : server.seed.getAsJsonArray("courses")) {
            if (e.getAsJsonObject().get("courseid").getAsString().equals(courseid)) return true;
        }
        return false;
    }

    private void load(String key, Map<String, List<Map<String, Object>>> into) {
        for (JsonElement e : server.seed.getAsJsonArray(key)) {
            Map<String, Object> r = StubServer.gson.fromJson(e, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
            into.computeIfAbsent((String) r.remove("uid"), k -> new ArrayList<>()).add(r);
        }
    }

    /** The page pageindex (from 1) of pagesize records, and pagecount. */
    private static Map<String, Object> page(Map<String, List<Map<String, Object>>> all, Map<String, String> p) {
        List<Map<String, Object>> list = all.getOrDefault(p.get("uid"), List.of());
        int size = Integer.parseInt(p.get("pagesize")), from = (Integer.parseInt(p.get("pageindex")) - 1) * size;
        Map<String, Object> m = StubServer.with("list", list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())));
        m.put("pagecount", (list.size() + size - 1) / size);
        return m;
    }

}
