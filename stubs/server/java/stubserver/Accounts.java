/* Stub server part: accounts, sessions, login, SMS codes and password reset. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Registers the login, code and password-reset routes and keeps everything in memory: accounts by
 * username, loaded from the seed, sessions by random UUID, and pending codes keyed by mobile or
 * infoid. A login by password or by code returns the account fields plus a new sessionid and the
 * account's balance and bkgold from server.members. A code login from an unknown mobile creates an
 * account whose uid is 2000 plus the account count. A code is removed once matched, and a password
 * reset consumes the earlier checkcode success for that infoid.
 */
public class Accounts {
    private final StubServer server;
    /** username → account fields */
    public final Map<String, Map<String, Object>> byName = new LinkedHashMap<>();
    /** sessionid → username */
    final Map<String, String> sessions = new HashMap<>();
    /** mobile or infoid → the last code sent */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Boolean> verified = new HashMap<>();

    Accounts(StubServer s) {
        server = s;
        for (JsonElement e : s.seed.getAsJsonArray("accounts")) {
            Map<String, Object> a = StubServer.gson.fromJson(e, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
            byName.put((String) a.get("username"), a);
        }
        s.route("/Api/login.ashx", p -> {
            Map<String, Object> a = byName.get(p.get("username"));
            return a != null && a.get("pwd").equals(p.get("pwd")) ? login(a) : StubServer.fail("用户名或密码错误");
        });
        s.route("/Api/yzmlogin/sendyzm.ashx", p -> send(p.get("mobile"), p.get("mobile")));
        s.route("/Api/yzmlogin/checkyzm.ashx", p -> {
            String mobile = p.get("mobile");
            if (!check(mobile, p.get("yzm"))) return StubServer.fail("验证码错误");
            Map<String, Object> a = byMobile(mobile);
            if (a == null) {
                a = new LinkedHashMap<>();
                a.put("uid", String.valueOf(2000 + byName.size()));
                a.put("username", mobile);
                a.put("pwd", Integer.toHexString(s.random.nextInt()));
                a.put("tel", mobile);
                byName.put(mobile, a);
            }
            return login(a);
        });
        s.route("/Api/finduser.ashx", p -> {
            Map<String, Object> a = byName.get(p.get("username"));
            if (a == null) return StubServer.fail("该账号不存在");
            Map<String, Object> m = StubServer.ok();
            m.put("infoid", a.get("uid"));
            m.put("mobile", a.get("tel"));
            m.put("email", a.get("email"));
            return m;
        });
        s.route("/Api/sendinfo.ashx", p -> {
            Map<String, Object> a = byUid(p.get("infoid"));
            return a == null ? StubServer.fail("该账号不存在") : send(p.get("infoid"), (String) a.get("tel"));
        });
        s.route("/Api/checkcode.ashx", p -> {
            if (!check(p.get("infoid"), p.get("code"))) return StubServer.fail("验证码错误");
            verified.put(p.get("infoid"), true);
            return StubServer.ok();
        });
        s.route("/Api/resetpwd.ashx", p -> {
            Map<String, Object> a = byUid(p.get("infoid"));
            if (a == null || verified.remove(p.get("infoid")) == null) return StubServer.fail("请先验证手机");
            a.put("pwd", p.get("pwd"));
            return StubServer.ok();
        });
        s.route("/api/statement_bdy.htm", p -> "<html><body><h3>用户协议</h3><p>" + s.seed.get("agreement").getAsString() + "</p></body></html>");
        s.route("/img/picture.png", p -> {
            BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, Color.ORANGE.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        });
    }

    /** The code last sent to a mobile number or an account (infoid), as a test reads it. */
    public String lastCode(String to) {
        return codes.get(to);
    }

    /** The account of a session, or null when the session is unknown. */
    public Map<String, Object> session(String sessionid) {
        String name = sessions.get(sessionid);
        return name == null ? null : byName.get(name);
    }

    Map<String, Object> send(String key, String mobile) {
        if (mobile == null || mobile.length() < 11) return StubServer.fail("手机号码不正确");
        codes.put(key, server.newCode(mobile));
        return StubServer.ok();
    }

    boolean check(String key, String code) {
        return code != null && code.equals(codes.get(key)) && codes.remove(key) != null;
    }

    private Map<String, Object> login(Map<String, Object> a) {
        String sessionid = UUID.randomUUID().toString();
        sessions.put(sessionid, (String) a.get("username"));
        Map<String, Object> m = StubServer.ok();
        m.putAll(a);
        m.put("sessionid", sessionid);
        m.put("balance", server.members.balances.getOrDefault(a.get("uid"), 0.0));
        m.put("bkgold", server.members.bkgold.getOrDefault(a.get("uid"), 0));
        return m;
    }

    private Map<String, Object> byMobile(String mobile) {
        for (Map<String, Object> a : byName.values()) if (mobile.equals(a.get("tel"))) return a;
        return null;
    }

    private Map<String, Object> byUid(String uid) {
        for (Map<String, Object> a : byName.values()) if (a.get("uid").equals(uid)) return a;
        return null;
    }
}
