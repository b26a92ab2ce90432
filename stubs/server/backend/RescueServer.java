// Stand-in for the rescue app's backend (hosts api.example, rescue.example, updates.example and the image hosts
// rescue-api.example, images.example, img.example) and for WeChat's OAuth API (api.weixin.qq.com), none of which can be
// had here. JDK only. Clients reach it through the proxy settings: http.proxyHost=127.0.0.1, http.proxyPort=<port>, and
// for the HTTPS hosts (api.example, rescue.example, api.weixin.qq.com) https.proxyHost=127.0.0.1, https.proxyPort=<port+1>,
// where a CONNECT leads to its TLS side; that certificate is in seed/tls.p12 (password stubtls), the tests' trust store.
// State lives in memory, seeded from stubs/server/seed (or -Dbackend.seed=DIR); every answer is computed from it.
// Run: java stubs/server/backend/RescueServer.java 8080     In tests: RescueServer.start(0), port(), tlsPort(), stop().
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RescueServer {
    static final List<String> ARRAYS = List.of("imgurl", "xc_imgurl", "mdd_imgurl");
    static final Pattern DATE = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})(?:\\D+(\\d{1,2})\\D+(\\d{1,2})(?:\\D+(\\d{1,2}))?)?\\D*");
    final ZoneId zone = ZoneId.systemDefault();
    final long boot = now();
    final Random rnd = new Random();
    final Map<String, Map<String, String>> drivers = new LinkedHashMap<>(), orders = new LinkedHashMap<>(), messages = new LinkedHashMap<>();
    final List<Map<String, String>> online = new ArrayList<>(), wechat = new ArrayList<>();
    final Map<String, String> uploads = new LinkedHashMap<>(), sms = new HashMap<>(), roads = new HashMap<>(), tokens = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final TreeMap<Integer, String> releases = new TreeMap<>();
    final List<String> carTypes = new ArrayList<>();
    int nextUpload = 1001, nextOrder = 1, nextDriver = 1, nextOnline = 1;
    HttpServer http;
    HttpsServer https;
    ServerSocket tunnel;
    ExecutorService pool;

    public static void main(String[] args) throws IOException {
        RescueServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("RescueServer listening on 127.0.0.1 port " + s.port() + " (HTTP proxy), " + s.tlsPort() + " (HTTPS proxy)");
    }

    /** HTTP on the port, as a proxy takes it; HTTPS through a CONNECT proxy on the next port (any free one for port 0). */
    public static RescueServer start(int port) throws IOException {
        RescueServer s = new RescueServer();
        Path seed = Paths.get(System.getProperty("backend.seed", "stubs/server/seed"));
        s.seed(seed);
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "rescue-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(tls(seed.resolve("tls.p12"))));
        s.https.setExecutor(s.pool);
        s.https.createContext("/", s::handle);
        s.https.start();
        s.tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, lo);
        s.pool.execute(s::tunnel);
        return s;
    }

    /** The certificate for the API hosts, which the tests' trust store holds too. */
    static SSLContext tls(Path keys) throws IOException {
        try (InputStream in = Files.newInputStream(keys)) {
            char[] pw = "stubtls".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return c;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The HTTPS proxy: answers each CONNECT and joins the client to the TLS server, whatever host it names. */
    void tunnel() {
        while (true) {
            Socket c;
            try { c = tunnel.accept(); } catch (IOException e) { return; }
            pool.execute(() -> {
                try (c; Socket t = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                    InputStream in = c.getInputStream();
                    for (int n = 0, b; n < 4; n = b == "\r\n\r\n".charAt(n) ? n + 1 : b == '\r' ? 1 : 0) if ((b = in.read()) < 0) return;
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    pool.execute(() -> { try { in.transferTo(t.getOutputStream()); t.shutdownOutput(); } catch (IOException ignored) { } });
                    t.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException ignored) { }
            });
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public int tlsPort() { return tunnel.getLocalPort(); }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try { tunnel.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    public synchronized Map<String, String> order(String id) { Map<String, String> o = orders.get(id); return o == null ? null : new LinkedHashMap<>(o); }

    public synchronized Map<String, String> driver(String uid) { Map<String, String> d = drivers.get(uid); return d == null ? null : new LinkedHashMap<>(d); }

    public synchronized String smsCode(String mobile) { return sms.get(mobile); }

    public synchronized void addRelease(int code, String name) {
        releases.put(code, name);
        files.put(("/Uploads/apk/driver-" + code + ".apk").toLowerCase(Locale.ROOT), ("stand-in apk " + name + " (" + code + ")\n").getBytes(StandardCharsets.UTF_8));
    }

    // ---- seed ----
    @SuppressWarnings("unchecked")
    void seed(Path dir) throws IOException {
        Map<String, Object> s = (Map<String, Object>) new J(Files.readString(dir.resolve("seed.json"))).read();
        List<Path> fs;
        try (Stream<Path> w = Files.walk(dir.resolve("Uploads"))) { fs = w.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : fs) files.put("/" + dir.relativize(f).toString().replace('\\', '/').toLowerCase(Locale.ROOT), Files.readAllBytes(f));
        for (Object u : (List<Object>) s.get("uploads")) uploads.put(String.valueOf(nextUpload++), (String) u);
        for (Map<String, String> d : rows(s.get("drivers"))) { drivers.put(d.get("id"), d); nextDriver = Math.max(nextDriver, num(d.get("id")) + 1); }
        for (Map<String, String> w : rows(s.get("wechat"))) wechat.add(w);
        for (Map<String, String> r : rows(s.get("releases"))) addRelease(num(r.get("code")), r.get("name"));
        for (Object t : (List<Object>) s.get("car_types")) carTypes.add((String) t);
        for (Map<String, String> o : rows(s.get("orders"))) {
            o.put("xc_imgurl", paths(o.get("xc_imgarrid")));
            o.put("mdd_imgurl", paths(o.get("mdd_imgarrid")));
            setState(o, num(o.get("state")));
            orders.put(o.get("id"), o);
            nextOrder = Math.max(nextOrder, num(o.get("id")) + 1);
        }
        ((Map<String, Object>) s.get("roads")).forEach((k, v) -> roads.put(k, (String) v));
        for (Map<String, String> m : rows(s.get("messages"))) messages.put(m.get("id"), m);
        for (Map<String, String> r : rows(s.get("online"))) {
            r.put("id", String.valueOf(nextOnline++));
            r.put("create_time", r.get("start_time"));
            if (!r.get("finish_time").equals("null")) r.put("duration", dur(lng(r.get("finish_time")) - lng(r.get("start_time"))));
            online.add(r);
        }
    }

    @SuppressWarnings("unchecked")
    List<Map<String, String>> rows(Object section) {
        Map<String, Object> defs = Map.of();
        List<Object> list;
        if (section instanceof Map) { defs = (Map<String, Object>) ((Map<String, Object>) section).get("defaults"); list = (List<Object>) ((Map<String, Object>) section).get("rows"); }
        else list = (List<Object>) section;
        long today = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond();
        List<Map<String, String>> out = new ArrayList<>();
        for (Object o : list) {
            Map<String, Object> m = new LinkedHashMap<>(defs);
            m.putAll((Map<String, Object>) o);
            Map<String, String> r = new LinkedHashMap<>();
            m.forEach((k, v) -> {
                String t = text(v);
                if (k.endsWith("_time") && t.matches("-\\d+")) {
                    long ago = -Long.parseLong(t);
                    t = String.valueOf(Math.max(boot - ago, ago <= 3 * 3600 ? today : 0));
                }
                r.put(k, t);
            });
            out.add(r);
        }
        return out;
    }

    // ---- transport ----
    void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), lp = path.toLowerCase(Locale.ROOT);
        String host = x.getRequestURI().getHost() != null ? x.getRequestURI().getHost() : x.getRequestHeaders().getFirst("Host");
        System.out.println(x.getRequestMethod() + " " + host + path);
        try {
            if (lp.startsWith("/uploads/") && x.getRequestMethod().equals("GET")) {
                byte[] b;
                synchronized (this) { b = files.get(lp); }
                if (b == null) { reply(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
                reply(x, 200, lp.endsWith(".png") ? "image/png" : lp.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg", b);
                return;
            }
            Req r = parse(x);
            Object res;
            try {
                synchronized (this) { res = route(lp, path, r); }
            } catch (Fail f) {
                res = err(f.code, f.getMessage());
            }
            reply(x, 200, "application/json; charset=utf-8", json(res).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(x, 200, "application/json; charset=utf-8", json(err("500", "服务器错误: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static class Req { final Map<String, String> p = new HashMap<>(); byte[] file; String fileName = ""; }

    static Req parse(HttpExchange x) throws IOException {
        Req r = new Req();
        form(r.p, x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        String ct = Optional.ofNullable(x.getRequestHeaders().getFirst("Content-Type")).orElse("").toLowerCase(Locale.ROOT);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (ct.startsWith("multipart/form-data")) multipart(r, body, x.getRequestHeaders().getFirst("Content-Type"));
        else if (text.startsWith("{")) ((Map<?, ?>) new J(text).read()).forEach((k, v) -> r.p.put((String) k, text(v)));
        else form(r.p, text);
        return r;
    }

    static void form(Map<String, String> p, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static void multipart(Req r, byte[] b, String ct) {
        String bd = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + bd).getBytes(StandardCharsets.ISO_8859_1);
        int pos = find(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2, next = find(b, delim, start);
            if (next < 0 || start > b.length) break;
            int he = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (he < 0 || he > next) break;
            String head = new String(b, start, he - start, StandardCharsets.UTF_8);
            Matcher n = Pattern.compile("(?<![a-zA-Z])name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            byte[] content = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
            if (n.find()) {
                if (f.find()) { if (n.group(1).equals("pic")) { r.file = content; r.fileName = f.group(1); } }
                else if (!n.group(1).equals("params")) r.p.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int find(byte[] b, byte[] k, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - k.length; i++) {
            for (int j = 0; j < k.length; j++) if (b[i + j] != k[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- routes ----
    Object route(String lp, String path, Req r) {
        Map<String, String> p = r.p;
        if (!p(p, "uid").isEmpty() && drivers.containsKey(p(p, "uid"))) dispatch(drivers.get(p(p, "uid")));
        switch (lp) {
            case "/app/public/login": return login(p);
            case "/app/public/yzm": return yzm(p);
            case "/app/public/forget": return forget(p);
            case "/app/public/three": return three(p);
            case "/app/public/bangmobile": return bangMobile(p);
            case "/app/public/verify_bang": return verifyBang(p);
            case "/app/public/jcbd": { Map<String, String> d = drv(p); d.put("openid", ""); d.put("bang", "0"); return ok("解除绑定成功", Map.of("bang", "0")); }
            case "/app/public/uploads": return upload(r);
            case "/app/user/edit_user": return editUser(p);
            case "/app/user/forget": return changePwd(p);
            case "/app/user/type_list": { List<Object> l = new ArrayList<>(); for (int i = 0; i < carTypes.size(); i++) l.add(Map.of("id", String.valueOf(i + 1), "name", carTypes.get(i))); return ok("获取成功", l); }
            case "/app/report/info": return ok("获取成功", profile(drv(p)));
            case "/app/version/checkversion": return version(p);
            case "/app/news/message": return message(p);
            case "/app/news/message_shop": return messageShop(p);
            case "/app/news/add_news": return addNews(p);
            case "/app/report/online": return online(p);
            case "/app/report/online_inquire": return onlineInquire(p);
            case "/app/report/start_stop": return startStop(p);
            case "/app/report/reportlatlog": { Map<String, String> d = drv(p); locate(d, p(p, "log"), p(p, "lat"), null); return ok("位置已上报", Map.of("longitude", d.get("longitude"), "dimensionality", d.get("dimensionality"))); }
            case "/app/report/my_list": return myList(p);
            case "/app/report/status_list": return statusList(p);
            case "/app/report/await": { Map<String, String> d = drv(p); return ok("获取成功", Stream.concat(Stream.ofNullable(current(d)), orders.values().stream().filter(o -> o.get("uid").isEmpty() && o.get("state").equals("0") && !refused(o, d))).map(o -> row(o, d)).collect(Collectors.toList())); }
            case "/app/report/no_list": return ok("获取成功", Map.of("count", String.valueOf(orders.values().stream().filter(o -> o.get("uid").isEmpty() && o.get("state").equals("0")).count())));
            case "/app/report/status": return newsStatus(p);
            case "/app/report/news_send": return newsSend(p);
            case "/app/report/send": return send(p);
            case "/app/report/scene": return scene(p);
            case "/app/report/start": return start(p);
            case "/app/report/update_mileage": return mileage(p);
            case "/app/report/accomplish": return accomplish(p);
            case "/app/report/is_payment": return payment(p);
            case "/app/report/update_icon": return updateIcon(p);
            case "/app/report/add_road": { need(orders.containsKey(p(p, "id")), "订单不存在"); roads.put(p(p, "id"), p(p, "content")); return ok("保存成功", Map.of("id", p(p, "id"))); }
            case "/app/report/get_road": { need(orders.containsKey(p(p, "id")), "订单不存在"); return ok("获取成功", Map.of("id", p(p, "id"), "content", roads.getOrDefault(p(p, "id"), "[]"))); }
            // Routes are picked by path alone, whatever the Host header says, so these two WeChat
            // paths also answer on the app's hosts, and the app's paths answer on
            // api.weixin.qq.com.
            case "/sns/oauth2/access_token": return wxToken(p);
            case "/sns/userinfo": return wxUser(p);
            default: return err("404", "接口不存在: " + path);
        }
    }

    // ---- account ----
    Object login(Map<String, String> p) {
        need(!p(p, "mobile").isEmpty(), "请输入手机号");
        Map<String, String> d = byMobile(p(p, "mobile"));
        need(d != null, "该手机号未注册");
        need(d.get("password").equals(p(p, "password")), "密码错误");
        if (!p(p, "did").isEmpty()) d.put("did", p(p, "did"));
        return ok("登录成功", profile(d));
    }

    Object yzm(Map<String, String> p) {
        String m = p(p, "mobile");
        need(m.matches("1\\d{10}"), "手机号格式不正确");
        if (p(p, "u_type").equals("2")) { if (byMobile(m) != null) throw new Fail("201", "该手机号已注册"); }
        else need(byMobile(m) != null, "该手机号未注册");
        String code = String.format("%06d", rnd.nextInt(1000000));
        sms.put(m, code);
        System.out.println("SMS code for " + m + ": " + code);
        return ok("验证码已发送", Map.of("mobile", m));
    }

    void checkCode(String mobile, String code) {
        need(!code.isEmpty(), "请输入验证码");
        need(code.equals(sms.get(mobile)), "验证码错误");
        sms.remove(mobile);
    }

    Object forget(Map<String, String> p) {
        Map<String, String> d = byMobile(p(p, "mobile"));
        if (d == null && drivers.containsKey(p(p, "uid"))) d = drivers.get(p(p, "uid"));
        need(d != null, "该手机号未注册");
        need(!p(p, "password").isEmpty(), "请输入新密码");
        need(p(p, "password").equals(p(p, "t_password")), "两次输入的密码不一致");
        checkCode(d.get("mobile"), p(p, "yzm"));
        d.put("password", p(p, "password"));
        return ok("修改成功", Map.of("id", d.get("id")));
    }

    Object changePwd(Map<String, String> p) {
        Map<String, String> d = drv(p);
        need(d.get("password").equals(p(p, "pwd")) || d.get("password").equals(p(p, "password")), "原密码错误");
        need(!p(p, "t_password").isEmpty(), "请输入新密码");
        d.put("password", p(p, "t_password"));
        return ok("修改成功", Map.of("id", d.get("id")));
    }

    Object three(Map<String, String> p) {
        need(!p(p, "tel_unique").isEmpty(), "缺少tel_unique");
        Map<String, String> d = byOpenid(p(p, "tel_unique"));
        if (d == null) throw new Fail("202", "该微信未绑定手机号");
        if (!p(p, "did").isEmpty()) d.put("did", p(p, "did"));
        return ok("登录成功", profile(d));
    }

    Object bangMobile(Map<String, String> p) {
        String openid = p(p, "tel_unique"), m = p(p, "mobile");
        need(!openid.isEmpty(), "缺少tel_unique");
        need(m.matches("1\\d{10}"), "手机号格式不正确");
        checkCode(m, p(p, "yzm"));
        need(byOpenid(openid) == null, "该微信已绑定其他账号");
        if (byMobile(m) != null) throw new Fail("201", "该手机号已注册");
        String id = String.valueOf(nextDriver++), name = p(p, "nickname").isEmpty() ? "司机" + m.substring(7) : p(p, "nickname");
        Map<String, String> d = new LinkedHashMap<>(Map.of("id", id, "mobile", m, "password", "123456", "token", "tok-" + id, "bang", "1", "openid", openid, "nickname", name, "username", name, "sex", "0", "company", "null"));
        d.putAll(Map.of("icon", "/Uploads/seed/avatar.jpg", "online", "2", "grab", "2", "transport", "5", "longitude", "106.557", "dimensionality", "29.517", "site", "", "did", p(p, "did")));
        drivers.put(id, d);
        return ok("绑定成功，初始密码为123456", profile(d));
    }

    Object verifyBang(Map<String, String> p) {
        Map<String, String> d = drv(p), other = byOpenid(p(p, "openid"));
        need(!p(p, "openid").isEmpty(), "缺少openid");
        need(other == null || other == d, "该微信已绑定其他账号");
        d.put("openid", p(p, "openid"));
        d.put("bang", "1");
        return ok("绑定成功", Map.of("bang", "1"));
    }

    Object editUser(Map<String, String> p) {
        Map<String, String> d = drv(p);
        if (num(p(p, "icon")) >= 1001 && uploads.containsKey(p(p, "icon"))) d.put("icon", uploads.get(p(p, "icon")));
        if (p(p, "sex").equals("1") || p(p, "sex").equals("2")) d.put("sex", p(p, "sex"));
        if (!p(p, "username").isEmpty()) { d.put("username", p(p, "username")); d.put("nickname", p(p, "username")); }
        return ok("修改成功", profile(d));
    }

    Object upload(Req r) {
        need(r.file != null && r.file.length > 0, "没有上传文件");
        String id = String.valueOf(nextUpload++), ext = r.fileName.toLowerCase(Locale.ROOT).endsWith(".png") ? ".png" : ".jpg";
        String pic = "/Uploads/app/" + id + ext;
        uploads.put(id, pic);
        files.put(pic.toLowerCase(Locale.ROOT), r.file);
        Map<String, Object> res = ok("上传成功", null);
        res.remove("data");
        res.put("id", id);
        res.put("pic", pic);
        return res;
    }

    Object version(Map<String, String> p) {
        int latest = releases.lastKey(), have = num(p(p, "vsersion_code"));
        if (have >= latest) return ok("已是最新版本", Map.of("code", "201", "version_code", String.valueOf(latest), "version_name", releases.get(latest)));
        return ok("有新版本", Map.of("code", "200", "version_code", String.valueOf(latest), "version_name", releases.get(latest),
                "file_url", "http://updates.example/Uploads/apk/driver-" + latest + ".apk"));
    }

    // ---- messages, time, counters ----
    Object message(Map<String, String> p) {
        Map<String, String> d = drv(p);
        int page = Math.max(1, num(p(p, "page"))), n = num(p(p, "num")) > 0 ? num(p(p, "num")) : 10;
        return ok("获取成功", messages.values().stream().filter(m -> m.get("uid").equals(d.get("id")))
                .sorted(Comparator.comparingLong((Map<String, String> m) -> lng(m.get("create_time"))).reversed())
                .skip((long) (page - 1) * n).limit(n).collect(Collectors.toList()));
    }

    Object messageShop(Map<String, String> p) {
        Map<String, String> d = drv(p), m = messages.get(p(p, "id"));
        need(m != null && m.get("uid").equals(d.get("id")), "消息不存在");
        m.put("see_status", "1");
        return ok("获取成功", m);
    }

    Object online(Map<String, String> p) {
        Map<String, String> d = drv(p);
        String st = p(p, "status");
        need(st.equals("1") || st.equals("2"), "状态错误");
        locate(d, p(p, "longitude"), p(p, "dimensionality"), p(p, "site"));
        d.put("online", st);
        Map<String, String> open = online.stream().filter(r -> r.get("uid").equals(d.get("id")) && r.get("finish_time").equals("null")).findFirst().orElse(null);
        long t = now();
        if (st.equals("1") && open == null) {
            open = new LinkedHashMap<>(Map.of("id", String.valueOf(nextOnline++), "uid", d.get("id"), "create_time", String.valueOf(t), "start_time", String.valueOf(t), "finish_time", "null"));
            online.add(open);
        } else if (st.equals("2") && open != null) {
            open.put("finish_time", String.valueOf(t));
            open.put("duration", dur(t - lng(open.get("start_time"))));
        }
        return ok(st.equals("1") ? "已上线" : "已下线", Map.of("online", st));
    }

    Object onlineInquire(Map<String, String> p) {
        Map<String, String> d = drv(p);
        Long from = when(p(p, "start_time"), false), to = when(p(p, "finish_time"), true);
        long t = now(), total = 0;
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : online) {
            long s = lng(r.get("start_time"));
            if (!r.get("uid").equals(d.get("id")) || (from != null && s < from) || (to != null && s > to)) continue;
            Map<String, String> c = new LinkedHashMap<>(r);
            long len = (c.get("finish_time").equals("null") ? t : lng(c.get("finish_time"))) - s;
            c.put("duration", dur(len));
            total += len;
            list.add(c);
        }
        list.sort(Comparator.comparingLong((Map<String, String> r) -> lng(r.get("start_time"))).reversed());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", list.isEmpty() ? "null" : list);
        data.put("aggregate", dur(total));
        return ok(list.isEmpty() ? "没有相关数据" : "获取成功", data);
    }

    Object startStop(Map<String, String> p) {
        Map<String, String> d = drv(p);
        String st = p(p, "status");
        need(st.equals("1") || st.equals("2"), "状态错误");
        locate(d, p(p, "longitude"), p(p, "dimensionality"), p(p, "site"));
        d.put("grab", st);
        dispatch(d);
        Map<String, String> c = current(d);
        return ok(st.equals("1") ? "已开始接单" : "已停止接单", Map.of("status", st, "current", c == null ? "" : c.get("id")));
    }

    Object myList(Map<String, String> p) {
        Map<String, String> d = drv(p);
        List<Map<String, String>> mine = mine(d), own = mine.stream().filter(o -> o.get("uid").equals(d.get("id"))).collect(Collectors.toList());
        long today = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("online", d.get("online"));
        m.put("number", String.valueOf(mine.size()));
        m.put("achieve", money(own.stream().filter(o -> st(o) >= 5).mapToDouble(o -> dbl(o.get("price"))).sum()));
        m.put("price", money(own.stream().filter(o -> st(o) >= 6).mapToDouble(o -> dbl(o.get("price"))).sum()));
        m.put("aggregate", String.valueOf(own.stream().filter(o -> lng(o.get("accept_time")) >= today).count()));
        m.put("bboc", String.valueOf(own.stream().filter(o -> st(o) == 0).count()));
        m.put("pay", String.valueOf(own.stream().filter(o -> st(o) >= 1 && st(o) <= 4).count()));
        m.put("accomplish", String.valueOf(own.stream().filter(o -> st(o) >= 5).count()));
        m.put("jdcount", String.valueOf(mine.size() - own.size()));
        return ok("获取成功", m);
    }

    Object statusList(Map<String, String> p) {
        Map<String, String> d = drv(p);
        String code = p(p, "status");
        Long from = when(p(p, "start_time"), false), to = when(p(p, "finish_time"), true);
        Map<String, String> want = Map.of("6", "已付款", "7", "已挂账", "10", "已拒单", "8", "已完成");
        need(code.isEmpty() || code.equals("0") || want.containsKey(code), "未知的状态: " + code);
        List<Object> out = new ArrayList<>();
        for (Map<String, String> o : mine(d)) {
            long c = lng(o.get("create_time"));
            if ((from != null && c < from) || (to != null && c > to)) continue;
            if (want.containsKey(code) && !want.get(code).equals(types(o, d))) continue;
            out.add(row(o, d));
        }
        return ok(out.isEmpty() ? "暂无数据" : "获取成功", out);
    }

    // ---- current order and life cycle ----
    Object newsStatus(Map<String, String> p) {
        Map<String, String> d = drv(p), o = current(d);
        if (o == null) throw new Fail("201", "暂无订单");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", row(o, d));
        data.put("send", trip(o));
        return ok("获取成功", data);
    }

    Object newsSend(Map<String, String> p) {
        Map<String, String> d = drv(p);
        String st = p(p, "status");
        if (st.equals("2") || st.equals("5")) { d.put("transport", st); return ok(st.equals("5") ? "已开启运输" : "已关闭运输", Map.of("transport", st)); }
        need(st.equals("3"), "状态错误");
        Map<String, String> o = current(d);
        if (o == null) throw new Fail("201", "暂无订单");
        return ok("获取成功", row(o, d));
    }

    Object send(Map<String, String> p) {
        Map<String, String> d = drv(p), o = ord(p);
        String st = p(p, "status");
        need(st.equals("1") || st.equals("2"), "状态错误");
        need(st(o) == 0 && (o.get("uid").equals(d.get("id")) || (o.get("uid").isEmpty() && !refused(o, d))), "订单状态不符: " + types(o, d));
        if (st.equals("2")) {
            o.put("refused", (o.get("refused").isEmpty() ? "" : o.get("refused") + ",") + d.get("id"));
            o.put("uid", "");
            o.put("dispatch_time", "");
            setState(o, 0);
            return ok("已拒单", Map.of("id", o.get("id")));
        }
        if (o.get("uid").isEmpty()) {
            Map<String, String> c = current(d);
            need(c == null, "您还有未完成的订单: " + (c == null ? "" : c.get("id")));
            o.put("uid", d.get("id"));
            o.put("dispatch_time", String.valueOf(now()));
        }
        locate(d, p(p, "longitude"), p(p, "dimensionality"), p(p, "site"));
        if (isNum(p(p, "longitude")) && isNum(p(p, "dimensionality"))) { o.put("sjdxc_longitude", p(p, "longitude")); o.put("sjdxc_dimensionality", p(p, "dimensionality")); }
        o.put("accept_time", String.valueOf(now()));
        setState(o, 1);
        return ok("接单成功", Map.of("id", o.get("id"), "company", d.get("company")));
    }

    Object scene(Map<String, String> p) {
        Map<String, String> o = step(p, 1);
        o.put("arrive_time", String.valueOf(now()));
        setState(o, 2);
        return ok("已到达现场", Map.of("id", o.get("id"), "state", "2"));
    }

    Object start(Map<String, String> p) {
        String st = p(p, "status");
        need(st.equals("1") || st.equals("2"), "状态错误");
        Map<String, String> o = step(p, 2);
        if (st.equals("2")) {
            need(!p(p, "no_id").isEmpty(), "请选择未施救原因");
            o.put("no_id", p(p, "no_id"));
            o.put("no_content", p(p, "content"));
            o.put("finish_time", String.valueOf(now()));
            o.put("type", "10");
            setState(o, 7);
            return ok("已提交", Map.of("id", o.get("id"), "state", "7"));
        }
        o.put("xc_imgarrid", ids(p(p, "imgarr")));
        o.put("xc_imgurl", paths(o.get("xc_imgarrid")));
        o.put("qs_site", o.get("site"));
        if (!p(p, "destination").isEmpty()) o.put("mdd_site", p(p, "destination"));
        if (isNum(p(p, "mdd_longitude")) && isNum(p(p, "mdd_dimensionality"))) { o.put("mdd_longitude", p(p, "mdd_longitude")); o.put("mdd_dimensionality", p(p, "mdd_dimensionality")); }
        if (!p(p, "content").isEmpty()) o.put("remark", p(p, "content"));
        o.put("start_time", String.valueOf(now()));
        setState(o, 3);
        return ok("开始救援", Map.of("id", o.get("id"), "xc_longitude", o.get("longitude"), "xc_dimensionality", o.get("dimensionality"),
                "mdd_longitude", o.get("mdd_longitude"), "mdd_dimensionality", o.get("mdd_dimensionality")));
    }

    Object mileage(Map<String, String> p) {
        Map<String, String> o = step(p, 3);
        if (!p(p, "mileage").isEmpty()) o.put("mileage", p(p, "mileage"));
        setState(o, 4);
        return ok("提交成功", Map.of("id", o.get("id"), "mileage", o.get("mileage")));
    }

    Object accomplish(Map<String, String> p) {
        Map<String, String> o = step(p, 4);
        o.put("mdd_imgarrid", ids(p(p, "icon")));
        o.put("mdd_imgurl", paths(o.get("mdd_imgarrid")));
        for (String k : List.of("driver_icon", "waiter_icon", "owner_icon")) o.put(k, uploads.getOrDefault(p(p, k), "/Uploads/5bc57935a037d.jpg"));
        if (o.get("mdd_site").isEmpty() && !p(p, "site").isEmpty()) o.put("mdd_site", p(p, "site"));
        if (!p(p, "content").isEmpty()) o.put("remark", p(p, "content"));
        long t = now();
        o.put("finish_time", String.valueOf(t));
        setState(o, 5);
        return ok("救援完成", Map.of("id", o.get("id"), "time", dur(t - lng(o.get("start_time"))), "destination", o.get("mdd_site"),
                "start_time", o.get("start_time"), "finish_time", o.get("finish_time"), "typeid", o.get("typeid")));
    }

    Object payment(Map<String, String> p) {
        String st = p(p, "status");
        need(st.equals("1") || st.equals("2"), "请选择付现或挂账");
        Map<String, String> o = step(p, 5);
        o.put("pay_status", st);
        setState(o, 6);
        return ok(st.equals("1") ? "付现成功" : "挂账成功", Map.of("id", o.get("id"), "types", o.get("types")));
    }

    Object updateIcon(Map<String, String> p) {
        Map<String, String> d = drv(p), o = ord(p);
        need(o.get("uid").equals(d.get("id")), "不是您的订单");
        if (p.containsKey("imgarr")) { o.put("xc_imgarrid", ids(p.get("imgarr"))); o.put("xc_imgurl", paths(o.get("xc_imgarrid"))); }
        if (p.containsKey("icon")) { o.put("mdd_imgarrid", ids(p.get("icon"))); o.put("mdd_imgurl", paths(o.get("mdd_imgarrid"))); }
        return ok("修改成功", Map.of("id", o.get("id"), "xc_imgarrid", o.get("xc_imgarrid"), "mdd_imgarrid", o.get("mdd_imgarrid")));
    }

    Object addNews(Map<String, String> p) {
        need(!p(p, "site").isEmpty(), "请填写救援地址");
        need(isNum(p(p, "longitude")) && isNum(p(p, "dimensionality")), "缺少救援位置");
        Map<String, String> o = new LinkedHashMap<>(orders.values().iterator().next());
        o.replaceAll((k, v) -> "");
        for (String k : List.of("site", "typeid", "content", "license", "username", "mobile", "hot", "crane_price", "longitude", "dimensionality")) o.put(k, p(p, k));
        String id = String.valueOf(nextOrder++);
        o.putAll(Map.of("id", id, "shipper", p(p, "uid"), "jyid", p(p, "typeid"), "price", isNum(p(p, "crane_price")) ? money(dbl(p(p, "crane_price"))) : "0.00",
                "report_longitude", p(p, "longitude"), "report_dimensionality", p(p, "dimensionality"), "mileage", "null", "remark", "null", "create_time", String.valueOf(now())));
        o.put("imgurl", paths(ids(p(p, "imgarr"))));
        o.put("xc_imgurl", "[]");
        o.put("mdd_imgurl", "[]");
        setState(o, 0);
        orders.put(id, o);
        return ok("下单成功", Map.of("id", id));
    }

    // ---- WeChat OAuth ----
    Object wxToken(Map<String, String> p) {
        // Only the code parameter is read here. appid, secret and grant_type are ignored, although
        // WeChat's endpoint checks them. A seeded code matches on every call, while WeChat accepts
        // each code only once and only for a short time.
        Map<String, String> a = wechat.stream().filter(w -> w.get("code").equals(p(p, "code"))).findFirst().orElse(null);
        if (a == null) return Map.of("errcode", 40029, "errmsg", "invalid code");
        String tok = "wxtok-" + Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
        tokens.put(tok, a.get("openid"));
        // The answer carries only access_token and openid. WeChat also returns expires_in,
        // refresh_token and scope. Tokens kept in the tokens map never expire, unlike WeChat's,
        // which last 7200 seconds.
        return Map.of("access_token", tok, "openid", a.get("openid"));
    }

    Object wxUser(Map<String, String> p) {
        String openid = tokens.get(p(p, "access_token"));
        if (openid == null || !openid.equals(p(p, "openid"))) return Map.of("errcode", 40001, "errmsg", "invalid credential, access_token is invalid");
        Map<String, String> a = wechat.stream().filter(w -> w.get("openid").equals(openid)).findFirst().get();
        // Only openid and nickname come back. WeChat's userinfo also gives sex, province, city,
        // country, headimgurl and privilege, plus unionid where one is bound.
        return Map.of("openid", openid, "nickname", a.get("nickname"));
    }

    // ---- state helpers ----
    Map<String, String> drv(Map<String, String> p) {
        Map<String, String> d = drivers.get(p(p, "uid"));
        need(d != null, "用户不存在");
        return d;
    }

    Map<String, String> ord(Map<String, String> p) {
        Map<String, String> o = orders.get(p(p, "id"));
        need(o != null, "订单不存在");
        return o;
    }

    Map<String, String> step(Map<String, String> p, int from) {
        Map<String, String> d = drv(p), o = ord(p);
        need(o.get("uid").equals(d.get("id")), "不是您的订单");
        need(st(o) == from && !o.get("type").equals("10"), "订单状态不符: 当前为" + o.get("types") + "(" + o.get("state") + ")");
        return o;
    }

    Map<String, String> byMobile(String m) { return drivers.values().stream().filter(d -> d.get("mobile").equals(m)).findFirst().orElse(null); }

    Map<String, String> byOpenid(String id) { return id.isEmpty() ? null : drivers.values().stream().filter(d -> d.get("openid").equals(id)).findFirst().orElse(null); }

    static Map<String, Object> profile(Map<String, String> d) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : List.of("id", "mobile", "nickname", "username", "sex", "icon", "company", "bang", "token", "online")) m.put(k, d.get(k));
        return m;
    }

    void locate(Map<String, String> d, String lng, String lat, String site) {
        if (isNum(lng) && isNum(lat)) { d.put("longitude", lng); d.put("dimensionality", lat); }
        if (site != null && !site.isEmpty() && !site.equals("null")) d.put("site", site);
    }

    static boolean refused(Map<String, String> o, Map<String, String> d) { return ("," + o.get("refused") + ",").contains("," + d.get("id") + ","); }

    List<Map<String, String>> mine(Map<String, String> d) {
        return orders.values().stream().filter(o -> o.get("uid").equals(d.get("id")) || refused(o, d))
                .sorted(Comparator.comparingLong((Map<String, String> o) -> lng(o.get("create_time"))).reversed()).collect(Collectors.toList());
    }

    Map<String, String> current(Map<String, String> d) {
        return orders.values().stream().filter(o -> o.get("uid").equals(d.get("id")) && st(o) <= 5 && !o.get("type").equals("10"))
                .max(Comparator.comparingLong(o -> lng(o.get("dispatch_time")))).orElse(null);
    }

    void dispatch(Map<String, String> d) {
        if (!d.get("grab").equals("1") || current(d) != null) return;
        orders.values().stream().filter(o -> o.get("uid").isEmpty() && st(o) == 0 && !refused(o, d))
                .min(Comparator.comparingLong(o -> lng(o.get("create_time")))).ifPresent(o -> {
                    o.put("uid", d.get("id"));
                    o.put("dispatch_time", String.valueOf(now()));
                    setState(o, 0);
                    System.out.println("dispatched order " + o.get("id") + " to driver " + d.get("id"));
                });
    }

    static void setState(Map<String, String> o, int s) {
        o.put("state", String.valueOf(s));
        if (!"10".equals(o.get("type"))) o.put("type", s <= 1 ? "1" : s == 2 ? "2" : s <= 4 ? "3" : "4");
        for (String k : List.of("sjdxc_", "mdd_")) {
            if (!isNum(o.get(k + "longitude")) || !isNum(o.get(k + "dimensionality"))) { o.put(k + "longitude", o.get("longitude")); o.put(k + "dimensionality", o.get("dimensionality")); }
        }
        o.put("types", types(o, null));
    }

    static String types(Map<String, String> o, Map<String, String> viewer) {
        if (viewer != null && !o.get("uid").equals(viewer.get("id")) && refused(o, viewer)) return "已拒单";
        int s = st(o);
        if (s == 0) return o.get("uid").isEmpty() ? "未派单" : "已派单";
        return s <= 2 ? "已接单" : s <= 4 ? "开始救援" : s == 5 ? "完成救援" : s == 6 ? (o.get("pay_status").equals("2") ? "已挂账" : "已付款") : "已完成";
    }

    Map<String, Object> row(Map<String, String> o, Map<String, String> viewer) {
        Map<String, Object> m = new LinkedHashMap<>(o);
        for (String k : ARRAYS) m.put(k, new J(o.get(k).isEmpty() ? "[]" : o.get(k)).read());
        m.put("types", types(o, viewer));
        Map<String, String> dd = drivers.get(o.get("uid"));
        if (dd == null && viewer != null && refused(o, viewer)) dd = viewer;
        m.put("driver_data", Map.of("username", dd == null ? "" : dd.get("username"), "mobile", dd == null ? "" : dd.get("mobile")));
        m.put("send", trip(o));
        return m;
    }

    static Object trip(Map<String, String> o) {
        if (st(o) == 0) return "null";
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("qs_site", o.get("qs_site"));
        s.put("mileage", o.get("mileage"));
        s.put("destination", o.get("mdd_site"));
        s.put("start_time", o.get("start_time").isEmpty() ? o.get("accept_time") : o.get("start_time"));
        s.put("finish_time", o.get("finish_time").isEmpty() ? "0" : o.get("finish_time"));
        return s;
    }

    String ids(String s) {
        return Arrays.stream(s.split(",")).map(String::trim).filter(uploads::containsKey).collect(Collectors.joining(","));
    }

    String paths(String ids) {
        List<Object> l = new ArrayList<>();
        for (String id : ids.split(",")) if (uploads.containsKey(id.trim())) l.add(uploads.get(id.trim()));
        return json(l);
    }

    Long when(String s, boolean end) {
        if (s.isBlank() || s.equals("null")) return null;
        long t;
        s = s.trim();
        if (s.matches("\\d{9,}")) t = Long.parseLong(s);
        else {
            Matcher m = DATE.matcher(s);
            need(m.matches(), "日期格式不正确: " + s);
            t = LocalDateTime.of(num(m.group(1)), num(m.group(2)), num(m.group(3)), num(m.group(4)), num(m.group(5)), num(m.group(6))).atZone(zone).toEpochSecond();
        }
        return end ? LocalDate.ofInstant(Instant.ofEpochSecond(t), zone).plusDays(1).atStartOfDay(zone).toEpochSecond() - 1 : t;
    }

    // ---- small utilities ----
    static class Fail extends RuntimeException { final String code; Fail(String code, String msg) { super(msg); this.code = code; } }

    static void need(boolean ok, String msg) { if (!ok) throw new Fail("400", msg); }

    static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", "200");
        m.put("msg", msg);
        m.put("data", data);
        return m;
    }

    static Map<String, Object> err(String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    static String p(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v.trim(); }

    static long now() { return System.currentTimeMillis() / 1000; }

    static int st(Map<String, String> o) { return num(o.get("state")); }

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; } }

    static long lng(String s) { try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return 0; } }

    static double dbl(String s) { try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return 0; } }

    static boolean isNum(String s) { return s != null && s.trim().matches("-?\\d+(\\.\\d+)?"); }

    static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    static String dur(long s) { long h = Math.max(0, s) / 3600, m = Math.max(0, s) % 3600 / 60; return h > 0 ? h + "小时" + m + "分" : m + "分"; }

    static String text(Object v) { return v == null ? "" : v instanceof String ? (String) v : json(v); }

    static String json(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

    static void write(StringBuilder b, Object v) {
        if (v == null) b.append("null");
        else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) { b.append(sep); sep = ","; write(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue()); }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object e : (Collection<?>) v) { b.append(sep); sep = ","; write(b, e); }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) b.append(v);
        else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    // Tiny JSON reader: objects -> LinkedHashMap, arrays -> ArrayList, numbers/booleans -> their text, null -> null.
    static class J {
        final String s;
        int i;

        J(String s) { this.s = s; }

        Object read() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = (String) read();
                    ws();
                    i++;
                    m.put(k, read());
                    ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(read());
                    ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c != '\\') { b.append(c); continue; }
                    c = s.charAt(i++);
                    if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                }
                return b.toString();
            }
            int st = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(st, i);
            if (t.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
            return t.equals("null") ? null : t;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
