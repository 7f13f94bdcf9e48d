// Stand-in for the shop's backend: the shop's state (seeded from shop-data.txt) and every endpoint
// the app calls. Each reply is computed from this state; nothing is canned.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import javax.imageio.ImageIO;

import stubserver.ShopServer.Req;
import stubserver.ShopServer.Resp;
import stubserver.ShopServer.Upload;

final class Shop {
    /** A record: column name to value; the same keys are written as XML attributes. */
    static final class Row extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;

        String s(String k) { String v = get(k); return v == null ? "" : v; }
        double d(String k) { return num(get(k)); }
        int i(String k) { return (int) Math.round(num(get(k))); }
        Row with(String k, Object v) { put(k, v == null ? "" : String.valueOf(v)); return this; }
    }

    /** Builds a reply document: one root, the records as direct children. */
    static final class X {
        private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>");

        X result(String code, String msg) { return el("result", new Row().with("code", code).with("msg", msg), null); }

        X el(String tag, Map<String, String> attrs, String text) {
            b.append('<').append(tag);
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                b.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue(), true)).append('"');
            }
            if (text == null || text.isEmpty()) b.append("/>");
            else b.append('>').append(esc(text, false)).append("</").append(tag).append('>');
            b.append('\n');
            return this;
        }

        X text(String tag, String text) { return el(tag, new Row(), text); }

        Resp resp() { return Resp.xml(b.append("</root>\n").toString()); }

        private static String esc(String s, boolean attr) {
            StringBuilder o = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '&') o.append("&amp;");
                else if (c == '<') o.append("&lt;");
                else if (c == '>') o.append("&gt;");
                else if (c == '"' && attr) o.append("&quot;");
                else if (attr && (c == '\n' || c == '\r' || c == '\t')) o.append("&#").append((int) c).append(';');
                else if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') continue;
                else o.append(c);
            }
            return o.toString();
        }
    }

    private static final String[] FILTERS = {"bySalseVolumeheight", "byPriceheight", "byPricelow", "byOrderType",
            "byCateSid", "byKWords", "byComId", "byPrtNm", "byAppNm", "byUseType", "byAppType", "byAppID", "byUseID",
            "byCtrSid", "byKHID", "uaddsid", "byPayWay", "byCltSid"};
    private static final String[] GOODS_KEYS = {"id", "sid", "title", "spec", "price", "stock", "sales", "img", "xml",
            "brand", "CateSid", "CreateDate"};
    private static final String[] ORDER_KEYS = {"id", "sid", "odid", "CreateDate", "shopNumber", "money", "status",
            "payway", "receiver", "rectel", "address", "psname", "psicon", "pstel"};
    private static final String[] RECY_KEYS = {"id", "sid", "odid", "CreateDate", "status", "name", "mobile", "address",
            "updoordate", "img", "psname", "psicon", "pstel"};

    private final File file;
    // catalogue (seed only)
    private Map<String, String> config, pages;
    private List<Row> cats, goods, ads, wiki, intg, prizes, areas, versions;
    private Map<String, Row> couponCodes, cards;
    // live state
    private Map<String, Row> users, licences;
    private List<Row> addrs, binders, comments, orders, recys, coupons, logs, withdrawals;
    private Map<String, Row> sms;
    private Map<String, byte[]> files;
    private Map<String, String> lockFiles;
    private int seq;
    private Random rnd;
    private final Random smsRnd = new Random();

    Shop(File file) {
        this.file = file;
        reset();
    }

    // ---------------------------------------------------------------- seed

    synchronized void reset() {
        config = new HashMap<String, String>();
        pages = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        cats = new ArrayList<Row>(); goods = new ArrayList<Row>(); ads = new ArrayList<Row>();
        wiki = new ArrayList<Row>(); intg = new ArrayList<Row>(); prizes = new ArrayList<Row>();
        areas = new ArrayList<Row>(); versions = new ArrayList<Row>();
        couponCodes = new LinkedHashMap<String, Row>(); cards = new LinkedHashMap<String, Row>();
        users = new LinkedHashMap<String, Row>(); licences = new HashMap<String, Row>();
        addrs = new ArrayList<Row>(); binders = new ArrayList<Row>(); comments = new ArrayList<Row>();
        orders = new ArrayList<Row>(); recys = new ArrayList<Row>(); coupons = new ArrayList<Row>();
        logs = new ArrayList<Row>(); withdrawals = new ArrayList<Row>();
        sms = new HashMap<String, Row>(); files = new HashMap<String, byte[]>(); lockFiles = new HashMap<String, String>();
        seq = 1000;
        List<String[]> later = new ArrayList<String[]>();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), ShopServer.UTF8));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    String[] f = line.split("\\|", -1);
                    for (int i = 0; i < f.length; i++) f[i] = f[i].replace("\\n", "\n").trim();
                    if (!seedRow(f)) later.add(f);
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed data " + file.getAbsolutePath()
                    + " (run from the project root or set -Dstubserver.data=...)", e);
        }
        rnd = new Random(Long.parseLong(cfg("seed", "1")));
        for (String[] f : later) seedState(f);
    }

    private boolean seedRow(String[] f) {
        String k = f[0];
        if (k.equals("config")) config.put(f[1], f[2]);
        else if (k.equals("page")) pages.put(f[1], f[2]);
        else if (k.equals("version")) versions.add(new Row().with("title", f[1]).with("date", f[2]).with("name", f[3]).with("force", f[4]).with("text", f[5]));
        else if (k.equals("cat")) cats.add(new Row().with("id", f[1]).with("sid", "c" + f[1]).with("ComId", f[2]).with("title", f[3]).with("cmd", f[4]).with("img", "img/cat/" + f[1] + ".png"));
        else if (k.equals("goods")) goods.add(new Row().with("id", f[1]).with("sid", "g" + f[1]).with("cat", f[2]).with("title", f[3]).with("spec", f[4])
                .with("price", f[5]).with("stock", f[6]).with("sales", f[7]).with("brand", f[8]).with("CreateDate", f[9]).with("keywords", f[10])
                .with("desc", f[11]).with("img", "img/goods/" + f[1] + ".png").with("xml", "xml/commodity/" + f[1] + "/index.xml").with("CateSid", "c" + f[2]));
        else if (k.equals("ad")) ads.add(new Row().with("id", ads.size() + 1).with("AppNm", f[1]).with("titleCN", f[2]).with("gid", f[3]));
        else if (k.equals("wiki")) wiki.add(new Row().with("id", f[1]).with("title", f[2]).with("pubtime", f[3]).with("intg", f[4]).with("html", f[5])
                .with("img", "img/wiki/" + f[1] + ".png").with("xml", "xml/ency/" + f[1] + "/index.xml"));
        else if (k.equals("intg")) intg.add(new Row().with("id", f[1]).with("sid", "p" + f[1]).with("title", f[2]).with("intg", f[3]).with("stock", f[4]).with("content", f[5]).with("img", "img/intg/" + f[1] + ".png"));
        else if (k.equals("coupon")) couponCodes.put(f[1].toUpperCase(), new Row().with("code", f[1]).with("title", f[2]).with("price", f[3]).with("val", f[4]).with("used", "0"));
        else if (k.equals("card")) cards.put(f[1].toUpperCase(), new Row().with("code", f[1]).with("value", f[2]).with("kind", f[3]).with("used", "0"));
        else if (k.equals("prize")) prizes.add(new Row().with("gname", f[1]).with("weight", f[2]).with("kind", f[3]).with("amount", f[4]).with("stock", f[5])
                .with("min", f.length > 6 ? f[6] : "0"));
        else if (k.equals("area")) areas.add(new Row().with("title", f[1]).with("hot", f[2]).with("list", f[3]));
        else return false;
        return true;
    }

    private void seedState(String[] f) {
        String k = f[0];
        if (k.equals("user")) {
            users.put(f[1], new Row().with("sid", f[1]).with("mobile", f[2]).with("pwd", f[3]).with("nickname", f[4]).with("headimg", "")
                    .with("balance", money(num(f[5]))).with("integral", f[6]).with("addrsid", "").with("role", cfg("role", "")).with("token", newToken()).with("draws", f[7]));
        } else if (k.equals("addr")) {
            addAddress(users.get(f[1]), f[2], f[3], f[4]);
        } else if (k.equals("ucoupon")) {
            addCoupon(f[1], f[2], f[3], f[4], "");
        } else if (k.equals("order")) {
            Row u = users.get(f[1]), a = addrOf(u.s("addrsid"), u.s("sid"));
            List<Object> lines = new ArrayList<Object>();
            double total = 0;
            int n = 0;
            for (String gq : f[5].split(",")) {
                String[] p = gq.split(":");
                Row g = find(goods, "id", p[0]);
                int m = Integer.parseInt(p[1]);
                lines.add(line(g.s("id"), g.s("title"), m, g.s("price"), g.s("img")));
                total += g.d("price") * m;
                n += m;
            }
            long at = System.currentTimeMillis() - Long.parseLong(f[8]) * 86400000L;
            Row o = newOrder(u.s("sid"), f[2], total, n, lines, at).with("status", f[3]).with("payway", f[4])
                    .with("psname", f[6]).with("pstel", f[7]).with("psicon", "img/courier/" + f[7] + ".png");
            if (a != null) o.with("receiver", a.s("contact")).with("rectel", a.s("tel")).with("address", a.s("address")).with("addrsid", a.s("sid"));
        } else if (k.equals("recy")) {
            long at = System.currentTimeMillis() - Long.parseLong(f[8]) * 86400000L;
            String door = new SimpleDateFormat("yyyy-MM-dd").format(new Date(at + 86400000L)) + " 10:00";
            newRecy(f[1], f[3], f[4], f[5], door, at).with("status", f[2]).with("psname", f[6]).with("pstel", f[7]).with("psicon", "img/courier/" + f[7] + ".png");
        }
    }

    synchronized String lastSmsCode(String mobile) {
        Row s = sms.get(mobile == null ? "" : mobile.trim());
        return s == null ? null : s.s("code");
    }

    // ---------------------------------------------------------------- routing

    synchronized Resp handle(Req q) throws IOException {
        String p = q.path.toLowerCase(Locale.ROOT);
        if (p.equals("capool/clientlogin.aspx")) return login(q);
        if (p.equals("capool/clientregister.aspx")) return register(q);
        if (p.equals("capool/getmsgcode.aspx")) return smsCode(q);
        if (p.equals("capool/gettokenbysms.aspx")) return tokenBySms(q);
        if (p.equals("capool/updclienter.aspx")) return updClienter(q);
        if (p.equals("capool/upduaddress.aspx")) return address(q);
        if (p.equals("capool/upduabinder.aspx")) return binder(q);
        if (p.equals("capool/postcgmessage.aspx")) return message(q);
        if (p.equals("capool/comhtmlpage.aspx")) return page(q);
        if (p.equals("amapi/datalistcenter.aspx")) return list(q);
        if (p.equals("amapi/updrecharge.aspx")) return updRecharge(q);
        if (p.equals("amapi/balancepay.aspx")) return balancePay(q);
        if (p.equals("amapi/simpleplancmd.aspx")) return planCmd(q);
        if (p.equals("amapi/jftoproportion.aspx")) return pointsToBalance(q);
        if (p.equals("amapi/exchangeint.aspx")) return exchangeInt(q);
        if (p.equals("amapi/luckdraw.aspx")) return luckDraw(q);
        if (p.equals("amapi/yjsurplus.aspx")) return surplus(q);
        if (p.equals("afu2012/postfilests.aspx")) return upload(q);
        if (p.equals("xml/version.xml")) return version();
        if (p.startsWith("xml/area/")) return areaLib();
        if (p.matches("xml/commodity/[^/]+/index\\.xml")) return commodity(q.path.split("/")[2]);
        if (p.matches("xml/ency/[^/]+/index\\.xml")) return ency(q.path.split("/")[2]);
        if (files.containsKey(q.path)) return new Resp(mime(q.path), files.get(q.path));
        if (p.matches(".*\\.(png|jpe?g|gif|webp|bmp)")) return png(q.path);
        if (p.endsWith(".aspx")) return fail("404", "接口不存在");
        Resp r = new Resp("text/plain; charset=utf-8", "not found".getBytes(ShopServer.UTF8));
        r.status = 404;
        return r;
    }

    // ---------------------------------------------------------------- accounts

    private Resp login(Req q) {
        Map<String, String> in = input(q);
        Row u = userByMobile(in.get("uid"));
        if (u == null || !u.s("pwd").equals(str(in.get("pwd")))) return fail("401", "用户名或密码错误");
        u.with("token", newToken()).with("device", in.get("dwc"));
        return new X().result("200", "登录成功").el("userinf", userinf(u), null).resp();
    }

    private Resp register(Req q) {
        Map<String, String> in = input(q);
        String mobile = str(in.get("mbp")).isEmpty() ? str(in.get("uid")) : str(in.get("mbp"));
        String pwd = str(in.get("pwd"));
        if (!mobile.matches("1\\d{10}")) return fail("400", "请输入正确的手机号");
        if (pwd.length() < 6 || pwd.length() > 20) return fail("400", "密码长度应为6-20位");
        if (userByMobile(mobile) != null) return fail("300", "此手机号已注册");
        Resp refused = smsRefused(mobile, in.get("smscode"));
        if (refused != null) return refused;
        sms.remove(mobile);
        String sid = "u" + next();
        String nick = str(in.get("tfn")).isEmpty() ? "user" + mobile : str(in.get("tfn"));
        Row u = new Row().with("sid", sid).with("mobile", mobile).with("pwd", pwd).with("nickname", nick).with("headimg", "")
                .with("balance", "0.00").with("integral", "0").with("addrsid", "")
                .with("role", str(in.get("role")).isEmpty() ? cfg("role", "") : in.get("role"))
                .with("token", newToken()).with("draws", cfg("draws", "3")).with("device", in.get("dwc")).with("referrer", in.get("tjh"));
        users.put(sid, u);
        return new X().result("200", "注册成功").el("userinf", userinf(u), null).resp();
    }

    /** SMS code request: Y = number already registered (type reg), W = not registered (type fpw). */
    private Resp smsCode(Req q) {
        String mobile = first(q, "mphone", "phone", "mobile");
        String type = first(q, "type", "mode");
        if (!mobile.matches("1\\d{10}")) return fail("500", "手机号格式不正确");
        Row u = userByMobile(mobile);
        if ("reg".equalsIgnoreCase(type) && u != null) return fail("Y", "此手机号已注册");
        if ("fpw".equalsIgnoreCase(type) && u == null) return fail("W", "此手机号还未注册");
        // A real SMS endpoint texts this code to the number, but here nothing is sent; tests read
        // the code back through lastSmsCode.
        String code = String.format("%06d", smsRnd.nextInt(1000000));
        String text = first(q, "msg", "content", "template");
        sms.put(mobile, new Row().with("code", code).with("type", type).with("time", System.currentTimeMillis()).with("used", "0")
                .with("text", text.isEmpty() ? "验证码：" + code : text.replace("$vcode$", code)));
        return new X().result("200", "验证码已发送").resp();
    }

    /** A failure reply unless code is the one last sent to mobile and has not expired; null when it is. */
    private Resp smsRefused(String mobile, String code) {
        Row s = sms.get(mobile);
        if (s == null || str(code).isEmpty() || !str(code).equals(s.s("code"))) return fail("400", "验证码错误");
        if (System.currentTimeMillis() - Long.parseLong(s.s("time")) > Long.parseLong(cfg("smsttl", "600")) * 1000L) {
            return fail("400", "验证码已过期，请重新获取");
        }
        return null;
    }

    private Resp tokenBySms(Req q) {
        String mobile = q.p("mphone"), code = q.p("smscode");
        Row u = userByMobile(mobile);
        if (u == null) return fail("404", "此手机号还未注册");
        Resp refused = smsRefused(mobile, code);
        if (refused != null) return refused;
        Row s = sms.get(mobile);
        if (s.s("used").equals("1")) return fail("400", "验证码错误");
        s.with("used", "1");
        u.with("token", newToken());
        return new X().result("200", "验证成功").el("userinf", userinf(u), null).resp();
    }

    /**
     * The 30 s session poll (no fields) and the profile updates (field_3, field_11, field_12, field_17); a new
     * password (field_11) takes the SMS code sent to the user's number as smscode.
     */
    private Resp updClienter(Req q) {
        Row u = userByToken(q.p("token"));
        if (u == null) return fail("401", "登录已失效，请重新登录");
        String head = q.params.get("field_3"), pwd = q.params.get("field_11"), nick = q.params.get("field_12"), addr = q.params.get("field_17");
        if (pwd != null && (pwd.length() < 6 || pwd.length() > 20)) return fail("400", "密码长度应为6-20位");
        if (nick != null && (nick.trim().isEmpty() || nick.trim().length() > 20)) return fail("400", "昵称应为1-20个字");
        if (head != null && head.trim().isEmpty()) return fail("400", "头像上传失败");
        if (addr != null && !addr.trim().isEmpty() && addrOf(addr.trim(), u.s("sid")) == null) return fail("404", "地址不存在");
        Resp refused = pwd == null ? null : smsRefused(u.s("mobile"), q.params.get("smscode"));
        if (refused != null) return refused;
        if (pwd != null) sms.remove(u.s("mobile"));
        if (pwd != null) u.with("pwd", pwd);
        if (nick != null) u.with("nickname", nick.trim());
        if (head != null) u.with("headimg", head.trim());
        if (addr != null) u.with("addrsid", addr.trim());
        boolean update = pwd != null || nick != null || head != null || addr != null;
        return new X().result("200", update ? "修改成功" : "").el("userinf", userinf(u), null).resp();
    }

    private Row userinf(Row u) {
        return new Row().with("sid", u.s("sid")).with("token", u.s("token")).with("uid", u.s("mobile")).with("mobile", u.s("mobile"))
                .with("nickname", u.s("nickname")).with("headimg", u.s("headimg")).with("balance", money(u.d("balance")))
                .with("integral", u.s("integral")).with("addrsid", u.s("addrsid")).with("role", u.s("role"));
    }

    // ---------------------------------------------------------------- addresses, collections, comments

    private Resp address(Req q) {
        String cmd = q.p("cmd");
        if (cmd.equalsIgnoreCase("delt")) {
            Row a = find(addrs, "sid", q.p("sid"));
            if (a == null) return fail("404", "地址不存在");
            addrs.remove(a);
            Row u = users.get(a.s("owner"));
            if (u != null && u.s("addrsid").equals(a.s("sid"))) u.with("addrsid", "");
            return ok("地址已删除");
        }
        if (!cmd.equalsIgnoreCase("adit")) return fail("400", "未知操作");
        Row u = users.get(q.p("field_5"));
        if (u == null) return fail("404", "用户不存在，请重新登录");
        String place = q.p("field_1"), contact = q.p("field_13"), tel = q.p("field_14");
        if (place.isEmpty() || contact.isEmpty() || tel.isEmpty()) return fail("400", "请填写完整的收货信息");
        String rid = q.p("rid");
        Row a;
        if (rid.isEmpty() || rid.equals("0")) {
            a = addAddress(u, contact, tel, place);
        } else {
            a = find(addrs, "id", rid);
            if (a == null || !a.s("owner").equals(u.s("sid"))) return fail("404", "地址不存在");
            a.with("contact", contact).with("tel", tel).with("address", place);
        }
        if (!q.p("field_8").isEmpty()) a.with("coords", q.p("field_8"));
        return new X().result("200", "地址保存成功").el("inf", new Row().with("id", a.s("id")).with("sid", a.s("sid")), null).resp();
    }

    private Row addAddress(Row u, String contact, String tel, String place) {
        int id = next();
        Row a = new Row().with("id", id).with("sid", "a" + id).with("owner", u.s("sid")).with("contact", contact).with("tel", tel).with("address", place);
        addrs.add(a);
        if (addrOf(u.s("addrsid"), u.s("sid")) == null) u.with("addrsid", a.s("sid"));
        return a;
    }

    private Row addrOf(String sid, String owner) {
        Row a = find(addrs, "sid", sid);
        return a != null && a.s("owner").equals(owner) ? a : null;
    }

    private Resp binder(Req q) {
        if (q.p("cmd").equalsIgnoreCase("delt")) {
            Row b = find(binders, "bdsid", q.p("sid"));
            if (b == null) return fail("404", "收藏不存在");
            binders.remove(b);
            return ok("已取消收藏");
        }
        if (!q.p("cmd").equalsIgnoreCase("adit")) return fail("400", "未知操作");
        Row u = users.get(q.p("field_5"));
        Row g = find(goods, "sid", q.p("field_6"));
        if (u == null) return fail("404", "用户不存在，请重新登录");
        if (g == null) return fail("404", "商品不存在");
        Row b = null;
        for (Row r : binders) if (r.s("owner").equals(u.s("sid")) && r.s("gsid").equals(g.s("sid"))) b = r;
        if (b == null) {
            b = new Row().with("bdsid", "b" + next()).with("owner", u.s("sid")).with("gsid", g.s("sid"))
                    .with("type", q.p("field_3").isEmpty() ? "100" : q.p("field_3"));
            binders.add(b);
        }
        return new X().result("200", "收藏成功").el("inf", new Row().with("sid", b.s("bdsid")), null).resp();
    }

    private Resp message(Req q) {
        Row u = users.get(q.p("userid"));
        if (u == null) return fail("401", "请先登录");
        if (q.p("message").isEmpty()) return fail("400", "内容不能为空");
        Row g = find(goods, "id", q.p("appid"));
        comments.add(new Row().with("id", next()).with("appid", q.p("appid")).with("owner", u.s("sid")).with("content", q.p("message"))
                .with("lockid", q.p("lockid")).with("contact", q.p("contact")).with("kind", g == null ? "feedback" : "goods").with("CreateDate", date(System.currentTimeMillis())));
        return ok(g == null ? "感谢您的反馈" : "评论成功");
    }

    // ---------------------------------------------------------------- lists

    private Resp list(Req q) {
        String at = q.p("AppType");
        int us = at.indexOf('_');
        String table = (us < 0 ? at : at.substring(0, us)).toLowerCase(Locale.ROOT);
        Map<String, String> f = filters(us < 0 ? "" : at.substring(us + 1));
        List<Row> rows = new ArrayList<Row>();
        if (table.equals("ccls")) {
            for (Row c : cats) {
                Row parent = find(cats, "id", c.s("ComId"));
                boolean hit = f.containsKey("byComId") ? c.s("ComId").equals(f.get("byComId"))
                        : parent != null && parent.s("title").equals(f.get("byPrtNm"));
                if (hit) rows.add(pick(c, "id", "sid", "title", "img", "cmd", "ComId").with("PrtNm", parent == null ? "" : parent.s("title")));
            }
        } else if (table.equals("adi")) {
            for (Row a : ads) {
                if (!a.s("AppNm").equals(f.get("byAppNm"))) continue;
                Row g = find(goods, "id", a.s("gid"));
                Row r = new Row().with("id", a.s("id")).with("AppNm", a.s("AppNm")).with("titleCN", a.s("titleCN")).with("imgCN", "img/ad/" + a.s("id") + ".png");
                if (g != null) r.with("path", g.s("id") + "&" + g.s("cat") + "&" + g.s("sid")).with("price", g.s("price")).with("spec", g.s("spec")).with("stock", g.s("stock"));
                rows.add(r);
            }
        } else if (table.equals("cmdt")) {
            rows = goodsList(f);
        } else if (table.equals("bdlb")) {
            String u = userFilter(f, "byUseType");
            for (Row b : binders) {
                if (!b.s("owner").equals(u) || (f.containsKey("byAppType") && !b.s("gsid").equals(f.get("byAppType")))) continue;
                Row g = find(goods, "sid", b.s("gsid"));
                if (g != null) rows.add(pick(g, GOODS_KEYS).with("bdsid", b.s("bdsid")));
            }
            Collections.reverse(rows);
        } else if (table.equals("cgms")) {
            String uid = f.containsKey("byUseID") ? userFilter(f, "byUseID") : null;
            for (Row c : comments) {
                Row g = find(goods, "id", c.s("appid")), u = users.get(c.s("owner"));
                if (u == null || (uid != null ? !c.s("owner").equals(uid) : g == null || !c.s("appid").equals(f.get("byAppID")))) continue;
                String img = lockFiles.containsKey(c.s("lockid")) ? lockFiles.get(c.s("lockid")) : "";
                rows.add(new Row().with("id", c.s("id")).with("appid", c.s("appid")).with("commname", g == null ? "" : g.s("title")).with("name", u.s("nickname"))
                        .with("icon", u.s("headimg")).with("img", img).with("content", c.s("content")).with("CreateDate", c.s("CreateDate")));
            }
            newestFirst(rows);
        } else if (table.equals("cpon")) {
            String u = userFilter(f, "byCtrSid");
            for (Row c : coupons) if (c.s("owner").equals(u)) rows.add(pick(c, "id", "sid", "title", "price", "val", "status", "code", "CreateDate"));
        } else if (table.equals("useraddr")) {
            String u = userFilter(f, "byKHID");
            for (Row a : addrs) if (a.s("owner").equals(u)) rows.add(pick(a, "id", "sid", "contact", "tel", "address"));
            if (f.containsKey("uaddsid") && !rows.isEmpty()) {
                Row user = users.get(u);
                Row def = find(rows, "sid", f.get("uaddsid"));
                if (def == null && user != null) def = find(rows, "sid", user.s("addrsid"));
                rows = Collections.singletonList(def == null ? rows.get(0) : def);
            }
        } else if (table.equals("recharge")) {
            String u = userFilter(f, "byKHID");
            if (f.containsKey("byOrderType") && f.get("byOrderType").equals("2")) {
                for (Row r : recys) if (r.s("owner").equals(u)) rows.add(pick(r, RECY_KEYS));
            } else {
                String kind = f.containsKey("byPayWay") ? f.get("byPayWay") : "0";
                for (Row o : orders) {
                    if (!o.s("owner").equals(u) || !o.s("kind").equals(kind)) continue;
                    Row r = pick(o, ORDER_KEYS);
                    if (kind.equals("2")) r.with("money", String.valueOf(o.i("money")));
                    r.with("text", o.s("text"));
                    rows.add(r);
                }
            }
            newestFirst(rows);
        } else if (table.equals("rechargelog")) {
            String u = userFilter(f, "byCltSid");
            for (Row l : logs) if (l.s("owner").equals(u)) rows.add(pick(l, "id", "odid", "CreateDate", "rechtype", "state", "money"));
            newestFirst(rows);
        } else if (table.equals("intg")) {
            for (Row g : intg) rows.add(pick(g, "id", "sid", "title", "img", "intg", "stock", "content"));
        } else if (table.equals("ency")) {
            for (Row w : wiki) rows.add(pick(w, "id", "title", "img", "pubtime", "intg", "xml"));
            newestFirst(rows);
        } else {
            return fail("404", "未知的数据类型");
        }
        int pos = Math.max(1, (int) num(q.p("pos"))), size = (int) num(q.p("psize"));
        int from = size <= 0 ? (pos == 1 ? 0 : rows.size()) : Math.min(rows.size(), (pos - 1) * size);
        int to = size <= 0 ? rows.size() : Math.min(rows.size(), from + size);
        X x = new X().el("result", new Row().with("code", "200").with("msg", "").with("total", rows.size()), null);
        for (Row r : rows.subList(from, to)) {
            String text = r.remove("text");
            x.el("item", r, text);
        }
        return x.resp();
    }

    private List<Row> goodsList(Map<String, String> f) {
        List<Row> rows = new ArrayList<Row>();
        String kw = f.containsKey("byKWords") ? f.get("byKWords").trim().toLowerCase(Locale.ROOT) : null;
        Row cat = find(cats, "sid", f.get("byCateSid"));
        for (Row g : goods) {
            boolean hit;
            if (kw != null) {
                hit = !kw.isEmpty() && (g.s("title") + " " + g.s("keywords") + " " + g.s("brand")).toLowerCase(Locale.ROOT).contains(kw);
            } else {
                hit = false;
                for (Row c = find(cats, "id", g.s("cat")); c != null && !hit; c = find(cats, "id", c.s("ComId"))) hit = c == cat;
            }
            if (hit) rows.add(pick(g, GOODS_KEYS));
        }
        final String key = f.containsKey("bySalseVolumeheight") ? "sales" : f.containsKey("byPriceheight") || f.containsKey("byPricelow") ? "price" : "CreateDate";
        final int dir = f.containsKey("byPricelow") ? 1 : -1;
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                int c = key.equals("CreateDate") ? a.s(key).compareTo(b.s(key)) : Double.compare(a.d(key), b.d(key));
                return dir * c;
            }
        });
        return rows;
    }

    /**
     * "byKHIDu1_uaddsidnull" gives {byKHID=u1, uaddsid=""}; a keyword takes the rest of the string.
     * Placeholders the app leaves unformatted ("%s", "%d") are dropped; every value is also kept under
     * the key "" so a user sid glued to the wrong filter (".._byPayWay%du1_byPayWay0") is still found.
     */
    private static Map<String, String> filters(String s) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        List<String> all = new ArrayList<String>();
        while (!s.isEmpty()) {
            String name = null;
            for (String n : FILTERS) if (s.regionMatches(true, 0, n, 0, n.length())) { name = n; break; }
            boolean rest = "byKWords".equals(name);
            int end = rest ? s.length() : s.indexOf('_', name == null ? 0 : name.length());
            if (end < 0) end = s.length();
            String v = s.substring(name == null ? 0 : name.length(), end);
            if (!rest) v = v.replace("%s", "").replace("%d", "");
            if (v.equals("null")) v = "";
            all.add(v);
            if (name != null && (!f.containsKey(name) || !v.isEmpty())) f.put(name, v);
            s = end < s.length() ? s.substring(end + 1) : "";
        }
        f.put("", join(all));
        return f;
    }

    private static String join(List<String> l) {
        StringBuilder b = new StringBuilder();
        for (String v : l) b.append(v).append('\n');
        return b.toString();
    }

    private String userFilter(Map<String, String> f, String name) {
        String v = f.get(name);
        if (v != null && users.containsKey(v)) return v;
        for (String o : f.get("").split("\n")) if (users.containsKey(o)) return o;
        return v == null ? "" : v;
    }

    // ---------------------------------------------------------------- orders

    private Resp updRecharge(Req q) {
        String reId = q.p("ReId");
        if (reId.isEmpty() || reId.equals("0")) return createOrder(q);
        Row o = find(orders, "id", reId);
        if (o == null) return fail("404", "订单不存在");
        int cur = o.i("status");
        boolean unpaid = cur == 0 || cur == 5;
        String target = q.params.get("field_8");
        if (target != null) {
            int t = (int) num(target);
            if (t != 0 && t != 5 && t != 50 && t != 70) return fail("400", "不支持的订单状态");
            if ((t == 0 || t == 5) && !unpaid) return fail("400", cur == 70 ? "订单已取消" : "订单已支付，请勿重复付款");
            if (t == 50 && cur != 40 && cur != 50) return fail("400", "订单尚未配送，不能确认收货");
            if (t == 70 && !unpaid && cur != 70) return fail("400", "订单已支付，不能取消");
            if (t == 70 && cur != 70) releaseOrder(o);
            o.with("status", t);
        }
        if (unpaid) {
            if (!q.p("field_7").isEmpty()) o.with("paycode", q.p("field_7")).with("payway", payway(q.p("field_7")));
            if (!q.p("field_19").isEmpty()) o.with("address", q.p("field_19"));
            if (!q.p("field_20").isEmpty()) o.with("receiver", q.p("field_20"));
            if (!q.p("field_21").isEmpty()) o.with("rectel", q.p("field_21"));
        }
        return new X().result("200", "操作成功").el("inf", pick(o, "id", "sid", "odid", "status", "money"), null).resp();
    }

    private Resp createOrder(Req q) {
        Row u = users.get(q.p("field_5"));
        if (u == null) return fail("404", "用户不存在，请重新登录");
        List<Object> posted = Json.array(q.p("field_9"));
        if (posted == null || posted.isEmpty()) return fail("400", "订单中没有商品");
        boolean points = q.p("field_26").equals("2");
        Row a = addrOf(q.p("field_10"), u.s("sid"));
        String place = q.p("field_19").isEmpty() && a != null ? a.s("address") : q.p("field_19");
        if (place.isEmpty()) return fail("400", "请选择收货地址");
        List<Object> lines = new ArrayList<Object>();
        List<Row> items = new ArrayList<Row>();
        List<Integer> qty = new ArrayList<Integer>();
        double total = 0;
        int n = 0;
        for (Object o : posted) {
            Map<?, ?> m = o instanceof Map ? (Map<?, ?>) o : new HashMap<String, String>();
            Row g = find(points ? intg : goods, "id", str(m.get("i")));
            int count = (int) num(str(m.get("m")));
            if (g == null) return fail("404", points ? "兑换的商品不存在" : "商品不存在或已下架");
            if (count < 1) return fail("400", "商品数量不正确");
            if (g.i("stock") < count) return fail("400", "库存不足：" + g.s("title"));
            String price = points ? g.s("intg") : g.s("price");
            lines.add(line(g.s("id"), g.s("title"), count, price, g.s("img")));
            items.add(g);
            qty.add(count);
            total += num(price) * count;
            n += count;
        }
        Row coupon = null;
        if (points) {
            if (u.i("integral") < total) return fail("400", "积分不足");
        } else if (!q.p("field_22").isEmpty()) {
            coupon = find(coupons, "sid", q.p("field_22"));
            if (coupon == null || !coupon.s("owner").equals(u.s("sid"))) return fail("404", "优惠券不存在");
            if (coupon.s("status").equals("1")) return fail("400", "优惠券已使用");
            if (total < coupon.d("price")) return fail("400", "未达到优惠券的使用金额");
        }
        for (int i = 0; i < items.size(); i++) {
            items.get(i).with("stock", items.get(i).i("stock") - qty.get(i)).with("sales", items.get(i).i("sales") + qty.get(i));
        }
        double money = coupon == null ? total : Math.max(0, total - coupon.d("val"));
        Row o = newOrder(u.s("sid"), points ? "2" : "0", money, n, lines, System.currentTimeMillis())
                .with("receiver", q.p("field_20").isEmpty() && a != null ? a.s("contact") : q.p("field_20"))
                .with("rectel", q.p("field_21").isEmpty() && a != null ? a.s("tel") : q.p("field_21"))
                .with("address", place).with("addrsid", q.p("field_10"))
                .with("field_2", q.p("field_2")).with("field_3", q.p("field_3")).with("field_12", q.p("field_12")).with("field_25", q.p("field_25"));
        if (points) {
            u.with("integral", u.i("integral") - (int) Math.round(total));
            o.with("status", "10").with("payway", "积分兑换").with("money", String.valueOf((int) Math.round(total)));
        } else {
            int st = (int) num(q.p("field_8"));
            o.with("status", st == 5 ? "5" : "0").with("paycode", q.p("field_7")).with("payway", payway(q.p("field_7")));
            if (coupon != null) {
                coupon.with("status", "1");
                o.with("coupon", coupon.s("sid"));
            }
        }
        return new X().result("200", points ? "兑换成功" : "订单提交成功")
                .el("inf", pick(o, "id", "sid", "odid", "money", "status"), null).resp();
    }

    private Row newOrder(String owner, String kind, double money, int n, List<Object> lines, long at) {
        int id = next();
        Row o = new Row().with("id", id).with("sid", "o" + id).with("odid", new SimpleDateFormat("yyyyMMdd").format(new Date(at)) + String.format("%05d", id))
                .with("owner", owner).with("kind", kind).with("money", money(money)).with("shopNumber", n).with("status", "0").with("payway", "")
                .with("text", Json.write(lines)).with("receiver", "").with("rectel", "").with("address", "").with("psname", "").with("psicon", "").with("pstel", "")
                .with("CreateDate", date(at));
        orders.add(o);
        return o;
    }

    private static Map<String, String> line(String i, String n, int m, String d, String p) {
        Map<String, String> l = new LinkedHashMap<String, String>();
        l.put("i", i); l.put("n", n); l.put("m", String.valueOf(m)); l.put("d", d); l.put("p", p);
        return l;
    }

    /** Cancelling gives back the coupon and the stock. */
    private void releaseOrder(Row o) {
        Row c = find(coupons, "sid", o.s("coupon"));
        if (c != null) c.with("status", "0");
        List<Object> lines = Json.array(o.s("text"));
        if (lines != null) for (Object l : lines) {
            Map<?, ?> m = (Map<?, ?>) l;
            Row g = find(o.s("kind").equals("2") ? intg : goods, "id", str(m.get("i")));
            int k = (int) num(str(m.get("m")));
            if (g != null) g.with("stock", g.i("stock") + k).with("sales", Math.max(0, g.i("sales") - k));
        }
    }

    private static String payway(String code) {
        return code.equals("3") ? "余额支付" : "在线支付";
    }

    private Resp balancePay(Req q) {
        Row u = userByToken(q.p("token"));
        if (u == null) return fail("401", "登录已失效，请重新登录");
        Row o = find(orders, "odid", q.p("odid"));
        if (o == null || !o.s("owner").equals(u.s("sid"))) return fail("404", "订单不存在");
        int st = o.i("status");
        if (st == 70) return fail("400", "订单已取消");
        if (st != 0 && st != 5) return fail("400", "订单已支付，请勿重复付款");
        if (u.d("balance") + 1e-9 < o.d("money")) return fail("400", "余额不足");
        u.with("balance", money(u.d("balance") - o.d("money")));
        o.with("status", "10").with("paycode", "3").with("payway", "余额支付").with("PayDate", date(System.currentTimeMillis()));
        return new X().result("200", "支付成功").el("inf", pick(o, "id", "sid", "odid", "money", "status"), null)
                .el("userinf", userinf(u), null).resp();
    }

    private Resp planCmd(Req q) {
        String cmd = q.p("cmd");
        Map<String, String> in = input(q);
        if (cmd.equalsIgnoreCase("DeleteOrder")) return deleteOrder(in);
        if (cmd.equalsIgnoreCase("RecyOrder")) return recyOrder(in);
        if (cmd.equalsIgnoreCase("OrderService")) return cancelRecy(in);
        if (cmd.equalsIgnoreCase("UseRechargeCard")) return recharge(in);
        if (cmd.equalsIgnoreCase("BindCoupon")) return bindCoupon(in);
        if (cmd.equalsIgnoreCase("WithDraw")) return withdraw(in);
        return fail("400", "未知命令");
    }

    private Resp deleteOrder(Map<String, String> in) {
        String sid = str(in.get("sid")), owner = str(in.get("usersid"));
        Row o = find(orders, "sid", sid);
        if (o != null && o.s("owner").equals(owner)) {
            int st = o.i("status");
            if (o.s("kind").equals("0") && st != 50 && st != 60 && st != 70) return fail("400", "订单未完成，不能删除");
            orders.remove(o);
            return ok("订单已删除");
        }
        Row r = find(recys, "sid", sid);
        if (r == null || !r.s("owner").equals(owner)) return fail("404", "订单不存在");
        if (r.i("status") != 2 && r.i("status") != 3) return fail("400", "订单未完成，不能删除");
        recys.remove(r);
        return ok("订单已删除");
    }

    // ---------------------------------------------------------------- recycling

    private Resp recyOrder(Map<String, String> in) {
        Row u = users.get(str(in.get("usersid")));
        if (u == null) return fail("404", "用户不存在，请重新登录");
        String name = str(in.get("name")), mobile = str(in.get("mobile")), place = str(in.get("address")), when = str(in.get("thDoorDate"));
        if (name.isEmpty() || mobile.isEmpty() || place.isEmpty()) return fail("400", "请填写完整的预约信息");
        Date d = null;
        for (String fmt : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm"}) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(fmt);
                sdf.setLenient(false);
                d = sdf.parse(when);
                break;
            } catch (ParseException ignored) { }
        }
        if (d == null) return fail("400", "请选择上门时间");
        if (d.getTime() <= System.currentTimeMillis()) return fail("400", "上门时间必须晚于当前时间");
        Row r = newRecy(u.s("sid"), name, mobile, place, when, System.currentTimeMillis());
        return new X().result("200", "您的订单已经受理").el("inf", pick(r, "id", "sid", "odid"), null).resp();
    }

    private Row newRecy(String owner, String name, String mobile, String place, String when, long at) {
        int id = next();
        Row r = new Row().with("id", id).with("sid", "r" + id).with("odid", "HS" + new SimpleDateFormat("yyyyMMdd").format(new Date(at)) + String.format("%05d", id))
                .with("owner", owner).with("name", name).with("mobile", mobile).with("address", place).with("updoordate", when)
                .with("CreateDate", date(at)).with("status", "0").with("img", "").with("psname", "").with("psicon", "").with("pstel", "");
        recys.add(r);
        return r;
    }

    private Resp cancelRecy(Map<String, String> in) {
        Row r = find(recys, "sid", str(in.get("sid")));
        if (r == null || !r.s("owner").equals(str(in.get("usersid")))) return fail("404", "订单不存在");
        if (r.i("status") != 0) return fail("400", "订单已在服务中，不能取消");
        r.with("status", "3");
        return ok("订单已取消");
    }

    /** Photo upload booking for points: needs a picture stored by the upload endpoint. */
    private Resp exchangeInt(Req q) {
        Row u = users.get(q.p("ClienterSid"));
        if (u == null) return fail("404", "用户不存在，请重新登录");
        if (!files.containsKey(q.p("img"))) return fail("400", "请先上传图片");
        if (q.p("address").isEmpty()) return fail("400", "请选择地址");
        if (q.p("time").isEmpty()) return fail("400", "请选择上门时间");
        Row r = newRecy(u.s("sid"), u.s("nickname"), u.s("mobile"), q.p("address"), q.p("time"), System.currentTimeMillis())
                .with("img", q.p("img")).with("content", q.p("content")).with("lockid", q.p("lockid"));
        return new X().result("200", "预约订单提交成功").el("inf", pick(r, "id", "sid", "odid"), null).resp();
    }

    // ---------------------------------------------------------------- wallet

    private Resp recharge(Map<String, String> in) {
        Row u = users.get(str(in.get("usersid")));
        if (u == null) return fail("404", "用户不存在，请重新登录");
        String type = str(in.get("type")), code = str(in.get("code"));
        if (type.equals("2")) {
            double amount = num(code);
            if (amount <= 0) return fail("400", "请输入正确的充值金额");
            Row l = addLog(u.s("sid"), amount, "在线充值", "0");
            return new X().result("200", "充值订单已创建").el("inf", pick(l, "id", "odid", "money"), null).resp();
        }
        boolean qr = type.equals("3");
        Row c = cards.get(code.toUpperCase());
        if (c == null || !c.s("kind").equals(qr ? "3" : "1")) return fail("404", qr ? "二维码无效" : "充值卡无效");
        if (c.s("used").equals("1")) return fail("400", qr ? "该二维码已被领取" : "该充值卡已被使用");
        c.with("used", "1").with("usedBy", u.s("sid"));
        u.with("balance", money(u.d("balance") + c.d("value")));
        addLog(u.s("sid"), c.d("value"), qr ? "扫码领取" : "充值卡", "1");
        return new X().result("200", qr ? "领取成功" : "充值成功").el("userinf", userinf(u), null).resp();
    }

    private Row addLog(String owner, double amount, String type, String state) {
        int id = next();
        Row l = new Row().with("id", id).with("odid", "CZ" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", id))
                .with("owner", owner).with("money", money(amount)).with("rechtype", type).with("state", state).with("CreateDate", date(System.currentTimeMillis()));
        logs.add(l);
        return l;
    }

    private Resp withdraw(Map<String, String> in) {
        Row u = users.get(str(in.get("usersid")));
        if (u == null) return fail("404", "用户不存在，请重新登录");
        double amount = num(str(in.get("money")));
        if (str(in.get("name")).isEmpty() || str(in.get("account")).isEmpty()) return fail("400", "请填写完整的收款信息");
        if (amount <= 0) return fail("400", "请输入正确的提现金额");
        if (amount > num(cfg("maxdraw", "5000"))) return fail("400", "单次提现不能超过" + cfg("maxdraw", "5000") + "元");
        if (u.d("balance") + 1e-9 < amount) return fail("400", "余额不足");
        u.with("balance", money(u.d("balance") - amount));
        withdrawals.add(new Row().with("owner", u.s("sid")).with("type", in.get("type")).with("name", in.get("name")).with("banktype", in.get("banktype"))
                .with("account", in.get("account")).with("money", money(amount)).with("CreateDate", date(System.currentTimeMillis())));
        return new X().result("200", "提现成功").el("userinf", userinf(u), null).resp();
    }

    private Resp pointsToBalance(Req q) {
        Row u = userByToken(q.p("token"));
        if (u == null) return fail("401", "登录已失效，请重新登录");
        String intro = q.p("intro");
        if (!intro.matches("\\d{1,9}") || Integer.parseInt(intro) <= 0) return fail("400", "请输入正确的积分数");
        int n = Integer.parseInt(intro);
        if (n > u.i("integral")) return fail("400", "积分不足");
        double add = Math.round(n * num(cfg("jfrate", "0.01")) * 100) / 100.0;
        u.with("integral", u.i("integral") - n).with("balance", money(u.d("balance") + add));
        return new X().result("200", "积分已转入余额").el("userinf", userinf(u), null).resp();
    }

    private Resp bindCoupon(Map<String, String> in) {
        Row u = users.get(str(in.get("usersid")));
        if (u == null) return fail("404", "用户不存在，请重新登录");
        Row c = couponCodes.get(str(in.get("code")).toUpperCase());
        if (c == null) return fail("404", "兑换码无效");
        if (c.s("used").equals("1")) return fail("400", "兑换码已使用");
        c.with("used", "1");
        Row k = addCoupon(u.s("sid"), c.s("title"), c.s("price"), c.s("val"), c.s("code"));
        return new X().result("200", "优惠券兑换成功").el("inf", pick(k, "sid", "title", "price", "val"), null).resp();
    }

    private Row addCoupon(String owner, String title, String price, String val, String code) {
        int id = next();
        Row k = new Row().with("id", id).with("sid", "k" + id).with("owner", owner).with("title", title).with("price", money(num(price)))
                .with("val", money(num(val))).with("status", "0").with("code", code).with("CreateDate", date(System.currentTimeMillis()));
        coupons.add(k);
        return k;
    }

    // ---------------------------------------------------------------- lottery

    private Resp surplus(Req q) {
        Row u = users.get(q.p("CeltSid"));
        X x = u == null ? new X().result("404", "用户不存在") : new X().result("200", "");
        return x.el("surplus", new Row().with("rate", u == null ? "0" : u.s("draws")), null).resp();
    }

    private Resp luckDraw(Req q) {
        Row u = users.get(q.p("ClienterSid"));
        if (u == null) return fail("404", "用户不存在，请重新登录");
        if (u.i("draws") <= 0) return new X().result("200", "您的摇奖次数已用完").el("surplus", new Row().with("rate", "0"), null).resp();
        u.with("draws", u.i("draws") - 1);
        int total = 0;
        for (Row p : prizes) if (p.i("stock") != 0) total += p.i("weight");
        int r = total <= 0 ? 0 : rnd.nextInt(total);
        Row prize = null;
        for (Row p : prizes) {
            if (p.i("stock") == 0) continue;
            r -= p.i("weight");
            if (r < 0) { prize = p; break; }
        }
        Row left = new Row().with("rate", u.s("draws"));
        if (prize == null || prize.s("kind").equals("none")) return new X().result("200", "很遗憾，没有中奖").el("surplus", left, null).resp();
        if (prize.i("stock") > 0) prize.with("stock", prize.i("stock") - 1);
        String kind = prize.s("kind");
        if (kind.equals("points")) u.with("integral", u.i("integral") + prize.i("amount"));
        else if (kind.equals("balance")) {
            u.with("balance", money(u.d("balance") + prize.d("amount")));
            addLog(u.s("sid"), prize.d("amount"), "抽奖奖励", "1");
        } else if (kind.equals("coupon")) addCoupon(u.s("sid"), prize.s("gname"), prize.s("min"), prize.s("amount"), "");
        return new X().result("100", "恭喜您中奖了").el("GiftInf", new Row().with("gname", prize.s("gname")).with("kind", kind), null)
                .el("surplus", left, null).resp();
    }

    // ---------------------------------------------------------------- uploads

    private Resp upload(Req q) {
        String lic = q.p("LicenseID");
        if (q.files.isEmpty() && (lic.isEmpty() || q.method.equals("GET"))) {
            String id = "LIC" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + next();
            String lock = "L" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            licences.put(id, new Row().with("lock", lock).with("device", q.p("DeviceToken")).with("app", q.p("AppName")));
            return new X().el("result", new Row().with("code", "200").with("msg", "").with("AppLockID", lock), id).resp();
        }
        Row l = licences.get(lic);
        if (l == null) return fail("403", "上传许可无效，请重试");
        if (q.files.isEmpty()) return fail("400", "没有收到上传的文件");
        String lock = q.p("AppLockID").isEmpty() ? l.s("lock") : q.p("AppLockID");
        X x = new X().result("200", "上传成功");
        for (Upload f : q.files) {
            String ext = f.fileName.toLowerCase(Locale.ROOT).replaceAll("^.*\\.", "");
            if (!ext.matches("jpe?g|png|gif|webp")) ext = f.type.contains("png") ? "png" : f.type.contains("gif") ? "gif" : "jpg";
            String path = "upload/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/" + next() + "." + ext;
            files.put(path, f.data);
            lockFiles.put(lock, path);
            x.el("item", new Row().with("SFilePath", path).with("AppLockID", lock).with("size", f.data.length), null);
        }
        return x.resp();
    }

    private static String mime(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif" : p.endsWith(".webp") ? "image/webp" : "image/jpeg";
    }

    /** A small solid-colour placeholder, its colour derived from the requested path. */
    private static Resp png(String path) throws IOException {
        int h = path.hashCode();
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((h & 0xffff) / 65536f, 0.45f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return new Resp("image/png", o.toByteArray());
    }

    // ---------------------------------------------------------------- documents

    private Resp page(Req q) {
        String text = pages.get(q.p("pagename"));
        Resp r = new Resp("text/html; charset=utf-8", (text == null ? "页面不存在" : text).getBytes(ShopServer.UTF8));
        if (text == null) r.status = 404;
        return r;
    }

    private Resp version() {
        String date = cfg("arealib", "1");
        X x = new X().result("200", "").el("item", new Row().with("title", "AreaLib").with("date", date), "xml/area/area_" + date + ".xml");
        for (Row v : versions) {
            Row a = new Row();
            a.putAll(v);
            x.el("item", a, a.remove("text"));
        }
        return x.resp();
    }

    private Resp areaLib() {
        StringBuilder hot = new StringBuilder();
        for (Row a : areas) if (a.s("hot").equals("1")) hot.append(hot.length() > 0 ? "," : "").append(a.s("title"));
        X x = new X().el("result", new Row().with("code", "200").with("msg", "").with("hotcitys", hot.toString()), null);
        int ci = 0;
        for (Row a : areas) {
            ci++;
            List<Object> list = new ArrayList<Object>();
            int di = 0;
            for (String d : a.s("list").split(",")) {
                if (d.trim().isEmpty()) continue;
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("sid", String.valueOf(ci * 100 + ++di));
                m.put("title", d.trim());
                list.add(m);
            }
            Map<String, Object> obj = new LinkedHashMap<String, Object>();
            obj.put("ListObjs", list);
            x.el("P", new Row().with("sid", ci).with("title", a.s("title")), Json.write(obj));
        }
        return x.resp();
    }

    private Resp commodity(String id) {
        Row g = find(goods, "id", id);
        if (g == null) {
            Resp r = fail("404", "商品不存在");
            r.status = 404;
            return r;
        }
        X x = new X().result("200", "").text("title", g.s("title")).text("brand", g.s("brand")).text("price", g.s("price"))
                .text("spec", g.s("spec")).text("stock", g.s("stock")).text("desc", g.s("desc"));
        for (int i = 1; i <= 3; i++) x.el("item", new Row().with("file", "img/goods/" + id + "_" + i + ".png"), null);
        return x.resp();
    }

    private Resp ency(String id) {
        Row w = find(wiki, "id", id);
        if (w == null) return fail("404", "文章不存在");
        return new X().result("200", "").text("content", w.s("html")).resp();
    }

    // ---------------------------------------------------------------- helpers

    private static Resp ok(String msg) { return new X().result("200", msg).resp(); }

    private static Resp fail(String code, String msg) { return new X().result(code, msg).resp(); }

    /** Form/query parameters, overlaid with the keys of the JSON object posted in "data". */
    private static Map<String, String> input(Req q) {
        Map<String, String> in = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        in.putAll(q.params);
        for (Map.Entry<String, Object> e : Json.object(q.p("data")).entrySet()) in.put(e.getKey(), str(e.getValue()));
        return in;
    }

    private static String first(Req q, String... keys) {
        for (String k : keys) if (!q.p(k).isEmpty()) return q.p(k);
        return "";
    }

    private Row userByMobile(String mobile) {
        return mobile == null || mobile.trim().isEmpty() ? null : find(new ArrayList<Row>(users.values()), "mobile", mobile.trim());
    }

    private Row userByToken(String token) {
        return token.isEmpty() || token.equals("null") ? null : find(new ArrayList<Row>(users.values()), "token", token);
    }

    private static Row find(List<Row> rows, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Row r : rows) if (value.equals(r.get(key))) return r;
        return null;
    }

    /** Newest first: by CreateDate (or pubtime), then by id. */
    private static void newestFirst(List<Row> rows) {
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                int c = (b.s("CreateDate") + b.s("pubtime")).compareTo(a.s("CreateDate") + a.s("pubtime"));
                return c != 0 ? c : Double.compare(b.d("id"), a.d("id"));
            }
        });
    }

    private static Row pick(Row r, String... keys) {
        Row o = new Row();
        for (String k : keys) o.with(k, r.s(k));
        return o;
    }

    private String cfg(String k, String def) { return config.containsKey(k) ? config.get(k) : def; }

    private int next() { return ++seq; }

    private static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o).trim(); }

    static double num(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double v) { return String.format(Locale.ROOT, "%.2f", Math.round(v * 100) / 100.0); }

    private static String date(long t) { return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(t)); }
}
