/*
 * Stand-in for the app's own server (URL1..URL4 of assets/zykyapp.properties), which can't be had
 * here. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that reads each POSTed
 * Tern request and writes each Tern reply {id, status, result} with the project's own
 * com.norsato.tern.stream classes, keeping its data in memory, seeded from seed.txt beside it.
 * Tests and the launcher start it in-process: start() (the port of URL1) and stop().
 *
 * Who calls: the Z-KEY header is "<hex time>-<session key>"; a session key comes from login,
 * registerByPhone or registerByEmail. Calls marked [login] answer HTTP 403 without a session.
 * status 0 is success; a refusal is a non-zero status with a message as result; an unknown call
 * is status 404. Ids may come qualified ("KyOrder$12", "KyOrder$KyOrder^12"): the part after the
 * last '$' or '^' counts.
 *
 * Calls of the app (names and params as the code sends them):
 *   searcCoaches(starts, dest, depart:date, page:int32) -> array of Coach, 30 a page (page from 1);
 *       starts: ';'-joined station codes or station keys (the app sends KyStation keys);
 *       a page with no coach is refused ("没有找到班次"): the app shows its not-found view for a
 *       failed first page and "no more coaches" for a failed later one
 *   createKyOrder(cid, name, mobile, idcard, count:int32) [login] -> KyOrder (coach embedded; its id
 *       in the app's key form, hex time '-' hex serial)
 *   loadKyOrders(last:date|null) [login] -> array of KyOrder changed after last
 *   updateKyOrder(id) [login] -> KyOrder
 *   orderPay(oid, type:int32 101 UnionPay|102 Alipay|103 WeChat) [login] -> PayForm
 *   notifyPay(oid) [login] -> KyOrder, paid (state 9, tickets in tkjson) only when the payment
 *       stand-ins report a pay form issued for it as paid (stubs.Payments.isPaid), else unpaid
 *   feedback(stId, content) [login] -> FeedBack
 *   listFeedback(stId, ismine:int32 0 all|1 mine [login]) -> array of FeedBack
 *   listFbReply(fbId) -> array of Reply
 *   loadNewsList(last:date|null) -> array of News created after last
 *   syncCounter(list: array of CounterSync{id, value}) -> array of int32, the totals
 *   download(id, subId) -> the raw bytes (not Tern) of image id: the ids in the records' pic, logo
 *       and tt-pic fields, and captcha keys; HTTP 404 for an unknown id
 * Account calls (for AppDataService):
 *   sendVerifyCode(mobile) -> string message; the code goes to mobile by "SMS" (sent(mobile))
 *   registerByPhone(mobile, code) -> array [session key, sign key, User]; the account has no
 *       password yet (the first changePassword sets it whatever old is)
 *   registerByEmail(email, password, nick) -> array [session key, sign key, User]
 *   login(account, password) -> array [session key, sign key, User]; account = mobile or e-mail
 *   sendResetCode(mobile) -> string message; the code goes to mobile by "SMS"
 *   resetPassword(mobile, password, code) -> string message
 *   changePassword(old, password) [login] -> string message
 *   getCaptcha(key|null) -> string, a new captcha key (its image: download(key)); key is dropped
 *   findPassword(email, code, key) -> string message; code = the text of captcha key; a new
 *       password goes to email by "mail" (sent(email))
 *   listStations() -> array of com.norsato.zhongyun.ticket.KyStation
 *   listCities() -> string, a JSON array of {id, name, pinyin, province, favorite} (destinations)
 *   listHotDests() -> array of string (destination names)
 *   checkUpdate(version) -> string: the download URL when a newer version exists, else a message
 */
package com.norsato.stub.backend;

import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.DataType;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.TypeRegistry;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.stream.ObjectDecoder;
import com.norsato.tern.stream.ObjectRecord;
import com.norsato.tern.stream.TernStreamReader;
import com.norsato.tern.stream.TernStreamWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;
import stubs.Payments;

public final class BackendServer {
    /** The app's settings; start() takes its port from URL1. */
    public static final String PROPERTIES = "001_com/src/main/assets/zykyapp.properties";

    /** Seconds an order may stay unpaid; orders made after a change get the new limit. */
    public static volatile int paySeconds = 900;

    static final int PAGE = 30;
    static int port;
    static final RecordType COACH = RecordType.parse("Coach{string id;string name;string number;double sale_price;date depart_time;string bus_type;string stName;string stCode;string dtName;string dtCode;string coachTitle;int32 remainder;int32 mileage;int32 state;int32 canbuy;}");
    static final RecordType ORDER = RecordType.parse("KyOrder{string id;string order_num;int32 count;string ttkName;string ttkMobile;string ttkIdCard;date create_time;int32 remaintime;int32 state;string user;Coach coach;string tkjson;double sumamount;double payamount;date timestamp;}");
    static final RecordType PAY_FORM = RecordType.parse("PayForm{string data;string test_url;int32 type;}");
    static final RecordType STATION = RecordType.parse("com.norsato.zhongyun.ticket.KyStation{string id;string code;string name;string point;string pointwg84;string description;string intro;array.string telephones;string address;string level;string gis;string logo;string tt-pic;}");
    static final RecordType FEEDBACK = RecordType.parse("FeedBack{string id;string content;date create_time;string title;string userName;string name;string userId;string stcode;string stName;int32 replycount;int32 mine;date timestamp;}");
    static final RecordType REPLY = RecordType.parse("Reply{string id;string replyer;string content;date reply_time;string fbId;date timestamp;}");
    static final RecordType NEWS = RecordType.parse("News{string id;string content;string title;int32 type;string pic;date createtime;date timestamp;}");
    static final RecordType USER = RecordType.parse("User{string id;string login_name;string name;string nick_name;int32 token_login;int64 p_timestamp;}");
    /** 3x5 digits of the captcha image. */
    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    static final class Station { String id, code, name, district, address, point, level, intro; String[] lines; }
    static final class Route { String id, dest, pinyin, province, busType; Station from; List<String> times; double price; int seats; boolean hot; }
    record Coach(Route route, Date depart) {
        String id() { return route.id + "-" + format("yyyyMMdd-HHmm", depart); }
    }
    static final class Account { String id, login, password, nick; boolean verified; long lastLogin; }
    static final class Order {
        String id, num, name, mobile, idcard, tickets;
        Account owner;
        Coach coach;
        int count, state;
        Date created, deadline, timestamp;
        final List<String> forms = new ArrayList<>(); // what the pay SDKs are handed: data, or the WeChat prepayid
    }
    static final class Feedback { String id, content; Station station; Account author; Date created; final List<Reply> replies = new ArrayList<>(); }
    record Reply(String replyer, String content, Date time) {}
    record News(String id, String title, String content, Date created) {}
    static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message, null, false, false); this.status = status; }
    }

    static HttpServer server;
    static int serial; // not reset by start: order numbers stay unique, so no earlier payment matches a new order
    static String latestVersion, updateUrl;
    static final Random random = new Random();
    static final Map<String, Station> stations = new LinkedHashMap<>(); // by code
    static final Map<String, Route> routes = new LinkedHashMap<>();
    static final List<News> news = new ArrayList<>();
    static final Map<String, Account> accounts = new LinkedHashMap<>(); // by login (mobile or e-mail)
    static final Map<String, Account> sessions = new HashMap<>();
    static final Map<String, Order> orders = new LinkedHashMap<>();
    static final Map<String, Integer> held = new HashMap<>(), issued = new HashMap<>(); // by coach id
    static final Map<String, Feedback> feedbacks = new LinkedHashMap<>();
    static final Map<String, String> codes = new HashMap<>(), outbox = new HashMap<>(), captchas = new HashMap<>();
    static final Map<String, Integer> counters = new HashMap<>();
    static final Set<String> images = new LinkedHashSet<>();

    /** Starts on the port of URL1 in zykyapp.properties. */
    public static void start() throws IOException {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(PROPERTIES), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        start(URI.create(p.getProperty("URL1")).getPort());
    }

    /** (Re)starts on 127.0.0.1:port with the seed data alone. */
    public static synchronized void start(int port) throws IOException {
        stop();
        for (Map<?, ?> m : List.of(stations, routes, accounts, sessions, orders, held, issued, feedbacks, codes, outbox, captchas, counters))
            m.clear();
        news.clear();
        images.clear();
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.txt")) {
            load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        BackendServer.port = port;
        resume();
    }

    /** Listens again after stop(), on the same port and with the data it holds. */
    public static synchronized void resume() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static void stop() {
        HttpServer running;
        synchronized (BackendServer.class) {
            running = server;
            server = null;
        }
        // Outside the lock: a request in progress waits for that lock, and stop waits for the request.
        if (running != null)
            running.stop(0);
    }

    /** The last verify code sent to a mobile, or the last password mailed to an e-mail. */
    public static synchronized String sent(String to) {
        return outbox.get(to);
    }

    /** The text of a captcha image. */
    public static synchronized String captcha(String key) {
        return captchas.get(key);
    }

    /** Adds data in the lines of seed.txt. */
    public static synchronized void load(String text) {
        Date now = new Date();
        for (String line : text.split("\n")) {
            String[] f = line.trim().split("\\|", -1);
            switch (f[0]) {
                case "" -> { }
                case "station" -> {
                    Station s = new Station();
                    s.id = f[1]; s.code = f[2]; s.name = f[3]; s.district = f[4]; s.address = f[5];
                    s.lines = f[6].split(";"); s.point = f[7]; s.level = f[8]; s.intro = f[9];
                    stations.put(s.code, s);
                    images.addAll(List.of("logo" + s.id + ".png", "station" + s.id + ".png"));
                }
                case "route" -> {
                    Route r = new Route();
                    r.id = f[1]; r.from = stations.get(f[2]); r.dest = f[3]; r.pinyin = f[4]; r.province = f[5];
                    r.times = times(f[6]); r.price = Double.parseDouble(f[7]); r.seats = Integer.parseInt(f[8]);
                    r.busType = f[9]; r.hot = "1".equals(f[10]);
                    routes.put(r.id, r);
                }
                case "news" -> {
                    news.add(new News(f[1], f[2], f[3], new Date(now.getTime() - Long.parseLong(f[4]) * 86400000L)));
                    images.add("news" + f[1] + ".png");
                }
                case "account" -> account(f[1], f[2], f[3], true);
                case "feedback" -> {
                    Feedback b = new Feedback();
                    b.id = f[1]; b.station = stations.get(f[2]); b.author = accounts.get(f[3]); b.content = f[4];
                    b.created = new Date(now.getTime() - Long.parseLong(f[5]) * 86400000L);
                    feedbacks.put(b.id, b);
                }
                case "reply" -> feedbacks.get(f[1]).replies.add(new Reply(f[2], f[3], now));
                case "update" -> { latestVersion = f[1]; updateUrl = f[2]; }
                default -> {
                    if (!f[0].startsWith("#"))
                        throw new IllegalArgumentException("seed line: " + line);
                }
            }
        }
    }

    /** "07:30;09:00" or "06:00-21:40/20" (every 20 minutes). */
    static List<String> times(String spec) {
        List<String> out = new ArrayList<>();
        String[] p = spec.split("[-/]");
        if (p.length == 3) {
            for (int t = minutes(p[0]), end = minutes(p[1]); t <= end; t += Integer.parseInt(p[2]))
                out.add(String.format("%02d:%02d", t / 60, t % 60));
        } else {
            for (String t : spec.split(";"))
                if (!t.isEmpty())
                    out.add(t);
        }
        return out;
    }

    static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            SchemaSource q;
            try {
                ObjectDecoder decoder = new ObjectDecoder(new AccessorRegistry());
                decoder.begin(new TernStreamReader(ex.getRequestBody()));
                q = (SchemaSource) decoder.decode(REQUEST);
            } catch (Exception e) {
                send(ex, 400, null);
                return;
            }
            String method = q.lookup("_method").getString(), key = ex.getRequestHeaders().getFirst("Z-KEY");
            synchronized (BackendServer.class) {
                Account me = key == null ? null : sessions.get(key.substring(key.indexOf('-') + 1));
                if ("download".equals(method)) {
                    String id = q.lookup("id").getString();
                    byte[] image = captchas.containsKey(id) ? png(captchas.get(id), 0xE8E8E8)
                            : images.contains(id) ? png(null, 0x808080 | id.hashCode() & 0x7F7F7F) : null;
                    send(ex, image == null ? 404 : 200, image);
                    return;
                }
                int status = 0;
                Object result;
                try {
                    result = call(method, q, me);
                } catch (Refused e) {
                    if (e.status == 403) {
                        send(ex, 403, null);
                        return;
                    }
                    status = e.status;
                    result = e.getMessage();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    result = e.toString();
                }
                send(ex, 200, encode(q.lookup("_id").getInt(), status, result));
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null)
            ex.getResponseBody().write(body);
    }

    /** Hands back the decoded root record, whose fields are _id, _method and the params. */
    static final ValueAccessor REQUEST = new ValueAccessor() {
        public Object read(SchemaSource s) { return s; }
        public void write(Object o, SchemaSource s) { }
        public RecordType getType() { return null; }
    };

    static Object call(String m, SchemaSource q, Account me) {
        return switch (m) {
            case "searcCoaches" -> search(s(q, "starts"), s(q, "dest"), q.lookup("depart").getDate(), n(q, "page"));
            case "createKyOrder" -> createOrder(login(me), coach(strip(s(q, "cid"))), s(q, "name"), s(q, "mobile"), s(q, "idcard"), n(q, "count"));
            case "loadKyOrders" -> {
                Date last = q.lookup("last").getDate();
                Account a = login(me);
                List<Object> list = new ArrayList<>();
                for (Order o : orders.values())
                    if (o.owner == a && (last == null || settle(o).timestamp.after(last)))
                        list.add(order(o));
                yield list;
            }
            case "updateKyOrder" -> order(find(me, s(q, "id")));
            case "orderPay" -> payForm(find(me, s(q, "oid")), n(q, "type"));
            case "notifyPay" -> order(pay(find(me, s(q, "oid"))));
            case "feedback" -> feedback(login(me), station(s(q, "stId")), s(q, "content"));
            case "listFeedback" -> {
                Station st = station(s(q, "stId"));
                Account mine = n(q, "ismine") == 1 ? login(me) : null;
                List<Object> list = new ArrayList<>();
                for (Feedback b : feedbacks.values())
                    if (b.station == st && (mine == null || b.author == mine))
                        list.add(0, feedback(b, me));
                yield list;
            }
            case "listFbReply" -> {
                Feedback b = feedbacks.get(strip(s(q, "fbId")));
                if (b == null)
                    throw new Refused(1, "反馈不存在");
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < b.replies.size(); i++) {
                    Reply r = b.replies.get(i);
                    list.add(rec(REPLY, b.id + "-" + (i + 1), r.replyer(), r.content(), r.time(), b.id, r.time()));
                }
                yield list;
            }
            case "loadNewsList" -> {
                Date last = q.lookup("last").getDate();
                List<Object> list = new ArrayList<>();
                for (News e : news)
                    if (last == null || e.created().after(last))
                        list.add(rec(NEWS, e.id(), e.content(), e.title(), 1, "news" + e.id() + ".png", e.created(), e.created()));
                yield list;
            }
            case "syncCounter" -> {
                List<Object> totals = new ArrayList<>();
                Object[] items = (Object[]) q.lookup("list").getObject();
                for (Object i : items == null ? new Object[0] : items) {
                    SchemaSource c = (SchemaSource) ((TypedValue) i).getObject();
                    totals.add(counters.merge(c.lookup("id").getString(), c.lookup("value").getInt(), Integer::sum));
                }
                yield totals;
            }
            case "sendVerifyCode" -> {
                String mobile = s(q, "mobile");
                if (CacheUtils.isBlank(mobile) || accounts.containsKey(mobile))
                    throw new Refused(1, CacheUtils.isBlank(mobile) ? "请输入手机号" : "该手机号已注册");
                yield sms(mobile);
            }
            case "registerByPhone" -> {
                String mobile = s(q, "mobile");
                if (accounts.containsKey(mobile))
                    throw new Refused(1, "该手机号已注册");
                checkCode(mobile, s(q, "code"));
                yield session(account(mobile, null, null, true));
            }
            case "registerByEmail" -> {
                String email = s(q, "email"), password = s(q, "password");
                if (CacheUtils.isBlank(email) || CacheUtils.isBlank(password) || accounts.containsKey(email))
                    throw new Refused(1, accounts.containsKey(email) ? "该邮箱已注册" : "请填写邮箱和密码");
                yield session(account(email, password, s(q, "nick"), false));
            }
            case "login" -> {
                Account a = accounts.get(s(q, "account"));
                if (a == null || a.password == null || !a.password.equals(s(q, "password")))
                    throw new Refused(1, "账号或密码错误");
                yield session(a);
            }
            case "sendResetCode" -> sms(registered(s(q, "mobile")).login);
            case "resetPassword" -> {
                Account a = registered(s(q, "mobile"));
                checkCode(a.login, s(q, "code"));
                yield setPassword(a, s(q, "password"), "密码已重置");
            }
            case "changePassword" -> {
                Account a = login(me);
                if (a.password != null && !a.password.equals(s(q, "old")))
                    throw new Refused(1, "原密码错误");
                yield setPassword(a, s(q, "password"), "密码已修改");
            }
            case "getCaptcha" -> {
                captchas.remove(String.valueOf(s(q, "key")));
                String key = Long.toHexString(random.nextLong()), text = String.format("%04d", random.nextInt(10000));
                captchas.put(key, text);
                yield key;
            }
            case "findPassword" -> {
                String text = captchas.remove(String.valueOf(s(q, "key"))), email = s(q, "email");
                if (text == null || !text.equals(s(q, "code")))
                    throw new Refused(1, "验证码错误");
                Account a = accounts.get(email);
                if (a == null)
                    throw new Refused(1, "该邮箱未注册");
                a.password = String.format("%06d", random.nextInt(1000000));
                outbox.put(email, a.password);
                System.out.println("[BackendServer] mail to " + email + ": 您的新密码是 " + a.password);
                yield "新密码已发送至 " + email;
            }
            case "listStations" -> {
                List<Object> list = new ArrayList<>();
                for (Station t : stations.values())
                    list.add(rec(STATION, t.id, t.code, t.name, t.point, t.point, t.address, t.intro, t.lines, t.address,
                            t.level, t.district, "logo" + t.id + ".png", "station" + t.id + ".png"));
                yield list;
            }
            case "listCities" -> {
                Map<String, String> cities = new LinkedHashMap<>();
                for (Route r : routes.values())
                    cities.putIfAbsent(r.dest, String.format("{\"id\":%d,\"name\":\"%s\",\"pinyin\":\"%s\",\"province\":\"%s\",\"favorite\":1}",
                            cities.size() + 1, r.dest, r.pinyin, r.province));
                yield "[" + String.join(",", cities.values()) + "]";
            }
            case "listHotDests" -> {
                Set<String> hot = new LinkedHashSet<>();
                for (Route r : routes.values())
                    if (r.hot)
                        hot.add(r.dest);
                yield new ArrayList<Object>(hot);
            }
            case "checkUpdate" -> newer(latestVersion, s(q, "version")) ? updateUrl : "当前已是最新版本";
            default -> throw new Refused(404, "未知的调用：" + m);
        };
    }

    static String s(SchemaSource q, String name) {
        return q.lookup(name).getString();
    }

    static int n(SchemaSource q, String name) {
        return q.lookup(name).getInt();
    }

    /** "KyOrder$KyOrder^12" gives "12". */
    static String strip(String id) {
        return id == null ? "" : id.substring(Math.max(id.lastIndexOf('$'), id.lastIndexOf('^')) + 1);
    }

    static Account login(Account me) {
        if (me == null)
            throw new Refused(403, "请先登录");
        return me;
    }

    static String next() {
        return String.valueOf(1000 + ++serial);
    }

    static String format(String pattern, Date d) {
        return new SimpleDateFormat(pattern).format(d);
    }

    static List<Object> search(String starts, String dest, Date day, int page) {
        List<String> codes = Arrays.stream(String.valueOf(starts).split(";")).map(BackendServer::strip).toList();
        List<Coach> found = new ArrayList<>();
        for (Route r : routes.values())
            if (day != null && (codes.contains(r.from.code) || codes.contains(r.from.id)) && r.dest.equals(dest))
                for (String t : r.times)
                    found.add(coach(r, format("yyyyMMdd", day), t.replace(":", "")));
        found.sort(Comparator.comparing(Coach::depart));
        List<Object> list = new ArrayList<>();
        for (int i = (Math.max(page, 1) - 1) * PAGE; i < found.size() && list.size() < PAGE; i++)
            list.add(coachRecord(found.get(i)));
        if (list.isEmpty())
            throw new Refused(1, "没有找到班次");
        return list;
    }

    static Coach coach(Route r, String day, String hhmm) {
        try {
            return new Coach(r, new SimpleDateFormat("yyyyMMddHHmm").parse(day + hhmm));
        } catch (ParseException e) {
            throw new Refused(1, "班次不存在");
        }
    }

    /** A coach by its id "route-yyyyMMdd-HHmm". */
    static Coach coach(String id) {
        String[] p = id.split("-");
        Route r = routes.get(p[0]);
        if (p.length != 3 || r == null || p[2].length() != 4 || !r.times.contains(p[2].substring(0, 2) + ":" + p[2].substring(2)))
            throw new Refused(1, "班次不存在");
        return coach(r, p[1], p[2]);
    }

    static int left(Coach c) {
        return c.route().seats - held.getOrDefault(c.id(), 0);
    }

    static ObjectRecord coachRecord(Coach c) {
        Route r = c.route();
        int open = left(c) > 0 && c.depart().after(new Date()) ? 1 : 0;
        return rec(COACH, c.id(), r.from.name + "-" + r.dest, "Z" + r.id + format("HHmm", c.depart()), r.price, c.depart(), r.busType,
                r.from.name, r.from.code, r.dest, r.pinyin, r.from.name + "→" + r.dest, left(c), r.seats, open, open);
    }

    static ObjectRecord createOrder(Account me, Coach c, String name, String mobile, String idcard, int count) {
        if (!c.depart().after(new Date()))
            throw new Refused(1, "该班次已发车");
        if (count < 1 || count > left(c))
            throw new Refused(1, count < 1 ? "购票张数无效" : "余票不足");
        Order o = new Order();
        String serial = next();
        o.created = o.timestamp = new Date();
        // The app's own key form (hex time, '-', hex serial): Awoker.generateCode reads the serial.
        o.id = String.format("%08x-%04x", o.created.getTime() / 1000, Integer.parseInt(serial));
        o.num = "ZY" + format("yyyyMMdd", o.created) + serial;
        o.deadline = new Date(o.created.getTime() + paySeconds * 1000L);
        o.owner = me; o.coach = c; o.count = count; o.name = name; o.mobile = mobile; o.idcard = idcard; o.state = 6;
        held.merge(c.id(), count, Integer::sum);
        orders.put(o.id, o);
        return order(o);
    }

    static Order find(Account me, String id) {
        Order o = orders.get(strip(id));
        if (o == null || o.owner != login(me))
            throw new Refused(1, "订单不存在");
        return settle(o);
    }

    /** An unpaid order past its deadline expires (state 20) and gives its seats back. */
    static Order settle(Order o) {
        if (o.state == 6 && !new Date().before(o.deadline)) {
            o.state = 20;
            o.timestamp = o.deadline;
            held.merge(o.coach.id(), -o.count, Integer::sum);
        }
        return o;
    }

    static ObjectRecord order(Order o) {
        settle(o);
        int remain = o.state == 6 ? (int) ((o.deadline.getTime() - new Date().getTime()) / 1000) : 0;
        double amount = o.coach.route().price * o.count;
        return rec(ORDER, o.id, o.num, o.count, o.name, o.mobile, o.idcard, o.created, remain, o.state, o.owner.login,
                coachRecord(o.coach), o.tickets, amount, amount, o.timestamp);
    }

    static ObjectRecord payForm(Order o, int type) {
        if (o.state != 6)
            throw new Refused(1, o.state == 20 ? "订单已过期" : "订单无需支付");
        String amount = String.format("%.2f", o.coach.route().price * o.count), time = String.valueOf(new Date().getTime() / 1000);
        String data = switch (type) {
            case 101 -> o.num;
            case 102 -> "out_trade_no=\"" + o.num + "\"&subject=\"" + o.coach.route().dest + "车票\"&total_fee=\"" + amount + "\"";
            case 103 -> {
                String nonce = Long.toHexString(random.nextLong());
                yield "{\"appid\":\"wxzhongyun\",\"partnerid\":\"zhongyun\",\"prepayid\":\"" + o.num + "\",\"noncestr\":\"" + nonce
                        + "\",\"timestamp\":\"" + time + "\",\"package\":\"Sign=WXPay\",\"sign\":\"" + CacheUtils.sign(o.num + nonce + time) + "\"}";
            }
            default -> throw new Refused(1, "不支持的支付方式：" + type);
        };
        o.forms.add(type == 103 ? o.num : data);
        return rec(PAY_FORM, data, null, type);
    }

    /** Turns an unpaid order paid, with its e-tickets, once the payment stand-ins report a form of it paid. */
    static Order pay(Order o) {
        if (o.state != 6 || o.forms.stream().noneMatch(Payments::isPaid))
            return o;
        o.state = 9;
        o.timestamp = new Date();
        StringBuilder t = new StringBuilder("[");
        for (int i = 1; i <= o.count; i++) {
            String no = o.num + i, id = o.coach.route().id;
            t.append(i > 1 ? "," : "").append(String.format("{\"id\":\"%s\",\"tk_num\":\"%s\",\"seatNum\":\"%d\",\"entrance\":\"%s号检票口\","
                    + "\"carPort\":\"%s号发车位\",\"barCode\":\"%s\",\"qrCode\":\"%s\",\"coachNum\":\"Z%s%s\",\"depart\":\"%s\",\"merchant\":\"全票\",\"password\":\"%06d\"}",
                    no, no, issued.merge(o.coach.id(), 1, Integer::sum), id, id, no, no, id, format("HHmm", o.coach.depart()),
                    CacheUtils.formatDate(o.coach.depart()), random.nextInt(1000000)));
        }
        o.tickets = t.append("]").toString();
        return o;
    }

    static Station station(String id) {
        String key = strip(id);
        for (Station s : stations.values())
            if (s.code.equals(key) || s.id.equals(key))
                return s;
        throw new Refused(1, "车站不存在");
    }

    static ObjectRecord feedback(Account me, Station st, String content) {
        if (CacheUtils.isBlank(content))
            throw new Refused(1, "请填写反馈内容");
        Feedback b = new Feedback();
        b.id = next(); b.station = st; b.author = me; b.content = content; b.created = new Date();
        feedbacks.put(b.id, b);
        return feedback(b, me);
    }

    static ObjectRecord feedback(Feedback b, Account me) {
        String who = b.author.nick != null ? b.author.nick : b.author.login;
        Date changed = b.replies.isEmpty() ? b.created : b.replies.get(b.replies.size() - 1).time();
        return rec(FEEDBACK, b.id, b.content, b.created, b.content.length() > 20 ? b.content.substring(0, 20) : b.content, who, who,
                b.author.id, b.station.code, b.station.name, b.replies.size(), b.author == me ? 1 : 0, changed);
    }

    static Account account(String login, String password, String nick, boolean verified) {
        Account a = new Account();
        a.id = next(); a.login = login; a.password = password; a.nick = CacheUtils.isBlank(nick) ? null : nick; a.verified = verified;
        accounts.put(login, a);
        return a;
    }

    static Account registered(String mobile) {
        Account a = accounts.get(String.valueOf(mobile));
        if (a == null)
            throw new Refused(1, "该手机号未注册");
        return a;
    }

    /** Logs the account in: [session key, sign key, User]. */
    static List<Object> session(Account a) {
        String key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(key, a);
        a.lastLogin = new Date().getTime();
        return List.of(key, Long.toHexString(random.nextLong()),
                rec(USER, a.id, a.login, a.nick, a.nick, a.verified ? 1 : 0, a.lastLogin));
    }

    static String sms(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        outbox.put(mobile, code);
        System.out.println("[BackendServer] SMS to " + mobile + ": 验证码 " + code);
        return "验证码已发送至 " + mobile;
    }

    static void checkCode(String mobile, String code) {
        if (code == null || !code.equals(codes.get(mobile)))
            throw new Refused(1, "验证码错误");
        codes.remove(mobile);
    }

    static String setPassword(Account a, String password, String done) {
        if (CacheUtils.isBlank(password))
            throw new Refused(1, "请输入新密码");
        a.password = password;
        return done;
    }

    /** Whether dotted version a is above b ("1.10.0" above "1.9"). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? CacheUtils.parseIntOrDefault(y[i], 0) : 0);
            if (d != 0)
                return d > 0;
        }
        return false;
    }

    /** A PNG in one colour, 64x64, or a captcha with these digits. */
    static byte[] png(String digits, int rgb) {
        int s = 6, w = digits == null ? 64 : (digits.length() * 4 + 1) * s, h = digits == null ? 64 : 7 * s;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            int x = i % w, y = i / w, k = x / s / 4, p = (y / s - 1) * 3 + x / s % 4 - 1;
            boolean ink = digits != null && k < digits.length() && x / s % 4 > 0 && y / s >= 1 && y / s <= 5
                    && DIGITS[digits.charAt(k) - '0'].charAt(p) == '1';
            img.setRGB(x, y, ink ? 0x203060 : rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A record of type t with the values in the order of its fields; null values stay unset. */
    static ObjectRecord rec(RecordType t, Object... values) {
        ObjectRecord r = ObjectRecord.forMeta(t, null);
        for (int i = 0; i < values.length; i++)
            if (values[i] != null)
                r.register(t.field(i).name, typed(values[i]));
        return r;
    }

    static TypedValue typed(Object v) {
        if (v instanceof List<?> list) {
            ObjectRecord a = ObjectRecord.forMeta(RecordType.ARRAY_TYPE, null);
            for (Object e : list)
                a.register(null, typed(e));
            return TypedValue.of(a, DataType.MAPPED);
        }
        if (v instanceof SchemaSource)
            return TypedValue.of(v, DataType.MAPPED);
        return v instanceof String[] ? TypedValue.of(v, DataType.ARRAY_STRING) : new TypedValue(v);
    }

    /** The reply: the record types it uses, then Response{id, status, result}. */
    static byte[] encode(int id, int status, Object result) throws IOException {
        String type = result == null || result instanceof String ? "string" : result instanceof Integer ? "int32"
                : result instanceof List ? "array" : ((SchemaSource) result).getType().getName();
        ObjectRecord root = rec(RecordType.parse("Response{int32 id;int32 status;" + type + " result;}"), id, status, result);
        TypeRegistry types = new TypeRegistry();
        collect(root, types);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TernStreamWriter w = new TernStreamWriter(out);
        for (Object t : types.values())
            w.writeMeta((RecordType) t);
        w.writeMeta(null);
        w.write(root.getType().getName());
        root.write(w);
        return out.toByteArray();
    }

    static void collect(SchemaSource r, TypeRegistry types) {
        if (!r.getType().isArray())
            types.register(r.getType());
        for (Object v : r.values())
            if (v != null && ((TypedValue) v).getObject() instanceof SchemaSource s)
                collect(s, types);
    }
}
