// Stand-in for the app's own server (the *.example hosts in app/network), which cannot be reached
// from here. A plain HTTP server on 127.0.0.1 that keeps accounts, rewards, orders and the rest of
// its state in memory and answers from it in the app's envelope {"code":1,"msg":"","data":...}.
// Point the app at it with -Dapp.server.url=<url()> (see DomainInterceptor).
package appserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppServer {
    /** One reward rule: requiredCount watched videos buy rightTime seconds of VIP. */
    public record Rule(int rightTime, int requiredCount) {}

    static final class Account { String purchaseToken; }
    static final class Order { String productId; int productType; boolean paid; long expiresAt; }
    static final class Rewards {
        int watched, exchanged, watchedToday; LocalDate day; long vipUntil; boolean onceUsed;
        int balance() { return watched - exchanged; }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private HttpServer http;

    // State, all in memory
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();      // by gmail
    public final Map<String, Order> orders = new ConcurrentHashMap<>();          // by purchase token
    public final Map<String, Rewards> rewards = new ConcurrentHashMap<>();       // by device user
    public final Map<String, String> priceGroupOf = new ConcurrentHashMap<>();   // install id -> group
    public final Map<String, JsonObject> deviceUsers = new ConcurrentHashMap<>(); // biDeviceId -> user
    public final Map<String, Boolean> abSeen = new ConcurrentHashMap<>();
    public final Map<String, String> backupDomains = new ConcurrentHashMap<>();  // origin -> backup
    public final Map<String, Integer> domainFailures = new ConcurrentHashMap<>();
    public final Map<String, JsonElement> reports = new ConcurrentHashMap<>();   // path:user -> last body
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();          // served under /files/
    public final Map<String, Map<String, JsonObject>> obbs = new ConcurrentHashMap<>(); // pkg -> main/patch obb
    public final Map<String, String> assetVersions = new ConcurrentHashMap<>();  // pkg -> asset packs version
    public final JsonArray vmFlags = new JsonArray();                           // clone-engine flags per package (VMFlagBean)
    public final Map<String, List<String>> assetFiles = new ConcurrentHashMap<>(); // pkg -> its pack's files (in files)
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonElement> feeds = Collections.synchronizedList(new ArrayList<>());
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());       // every request's path, in order
    private final AtomicInteger userSeq = new AtomicInteger();

    // Settings the operator (or a test) may change
    public final JsonObject config = JsonParser.parseString(
            "{\"report_enable\":true,\"report_interval\":3600,\"data\":[]}").getAsJsonObject();
    public volatile String eventId = "reward-1";
    public final List<Rule> rules = new ArrayList<>(List.of(new Rule(86400, 1), new Rule(259200, 3)));
    public volatile int dailyVideoLimit = 5;
    public volatile int minVersionCode = 0, latestVersionCode = 0;
    public volatile String country = "US";
    public volatile String priceVersion = "v1";
    public volatile int vmVersionCode = 0;                 // newest clone-engine build, file "zmxnen.jar"
    public final List<String> groups = List.of("A", "B");
    public final List<String> recommendApps = new CopyOnWriteArrayList<>();        // trial/getrecomapps
    public final List<String> hiddenApps = new CopyOnWriteArrayList<>(List.of("com.google.android.gms"));
    public final List<JsonObject> activityAds = new CopyOnWriteArrayList<>();      // house ads as home icons (ActivityInfoM)
    public final Map<Integer, List<JsonObject>> splashAds = new ConcurrentHashMap<>(); // house splash ads per place (SplashInfo)

    public synchronized AppServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A test (never the server) records that an order was paid in the store. */
    public void addPaidOrder(String purchaseToken, String productId, int productType, long expiresAt) {
        Order o = orders.computeIfAbsent(purchaseToken, k -> new Order());
        o.productId = productId; o.productType = productType; o.paid = true; o.expiresAt = expiresAt;
    }

    /** Publishes an obb ("main" or "patch") of a package: its parts are served as files "<name>.<i>". */
    public void putObb(String pkg, String key, int version, byte[]... parts) {
        String name = key + "." + version + "." + pkg + ".obb";
        JsonArray sizes = new JsonArray();
        long total = 0;
        for (int i = 0; i < parts.length; i++) {
            files.put(parts.length == 1 ? name : name + "." + i, parts[i]);
            sizes.add(obj("size", parts[i].length));
            total += parts[i].length;
        }
        obbs.computeIfAbsent(pkg, k -> new ConcurrentHashMap<>()).put(key,
                obj("name", name, "url", "/files/" + name, "totalSize", total, "files", sizes, "version", version));
    }

    /** The package's obbs newer than the client's resource_ver; none when it is up to date. */
    private JsonObject obbUpdate(JsonObject body, String base) {
        JsonObject answer = new JsonObject();
        String have = str(body, "resource_ver");
        long resourceVer = have.isEmpty() ? 0 : Long.parseLong(have);
        obbs.getOrDefault(str(body, "app_pkg"), Map.of()).forEach((key, info) -> {
            if (info.get("version").getAsLong() <= resourceVer) return;
            JsonObject copy = info.deepCopy();
            copy.addProperty("url", base + info.get("url").getAsString());
            answer.add(key + "Info", copy);
        });
        return answer;
    }

    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("App server at " + server.url() + "  (run the app with -Dapp.server.url=" + server.url() + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            paths.add(path);
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JsonObject body = parseBody(new String(raw, StandardCharsets.UTF_8), type);
            String user = String.valueOf(ex.getRequestHeaders().getFirst("device-user"));
            String vc = query(ex, "vc");
            Object answer;
            try {
                answer = route(path, body, user, vc, raw, ex);
            } catch (IllegalArgumentException e) {
                answer = envelope(400, e.getMessage(), null);
            }
            if (answer == null) answer = envelope(404, "no such endpoint: " + path, null);
            int status = answer instanceof JsonObject o && o.get("code").getAsInt() == 404 ? 404 : 200;
            byte[] out = answer instanceof byte[] b ? b : (answer instanceof String s ? s : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer instanceof JsonObject ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private Object route(String path, JsonObject body, String user, String vc, byte[] raw, HttpExchange ex) {
        switch (path) {
            case "/spcapp/app": return config.toString();
            case "/version/chk": return ok(obj("latestVersionCode", latestVersionCode, "minVersionCode", minVersionCode));
            // update info only for a version older than the newest; none (null data) when up to date
            case "/version/forceupdate": return vc != null && Integer.parseInt(vc) >= latestVersionCode ? envelope(1, "ok", null)
                    : ok(obj("forceUpdate", vc != null && Integer.parseInt(vc) < minVersionCode));
            case "/login": return login(body);
            case "/login/out": return logout(body);
            case "/video/conf": return ok(ruleInfo());
            case "/video/info": return rewardInfo(body, user);
            case "/video/done": return videoDone(body, user);
            case "/video/exchnum": return exchangeNum(body, user);
            case "/video/exch": return exchange(body, user);
            case "/video/exchonce": return exchangeOnce(user);
            case "/apiservice/vip/price-group/v1": return priceGroup(body);
            case "/checkorder": return checkOrder(body);
            case "/activity/loc": return ok(obj("ip", ex.getRemoteAddress().getAddress().getHostAddress(), "ipApiList",
                    GSON.toJsonTree(List.of(obj("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/ipcountry",
                            "keyPath", List.of("country"))))));
            // the country services the app asks besides its own server (ipapi.co, ipinfo.io, ...)
            case "/ipcountry", "/json": return obj("country", country, "country_code", country).toString();
            case "/", "/en": return obj("location", obj("country_code", country)).toString();
            case "/backup/domain/v1": return backupDomain(body);
            case "/dm.json": return obj("domain", backupDomains.getOrDefault("service.example", "")).toString();
            case "/feed/art": feeds.add(body); return ok(obj("id", feeds.size()));
            case "/libcatch.php", "/anr.php", "/debug.php": uploads.add(path + ":" + raw.length); return "OK";
            case "/apiservice/getuserab": return userAb(user);
            case "/apiservice/device/userinfo": return userInfo(body);
            case "/plugin/ratio": return ok(functionSwitches());
            case "/virtual/vm": return ok(obj("versionCode", vmVersionCode, "downloadUrl",
                    files.containsKey("zmxnen.jar") ? "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/zmxnen.jar" : ""));
            case "/pkgobb/list": return ok(obj("obbList", obbs.keySet(), "assetsList", assetVersions.keySet(), "getInterval", 3600));
            case "/pkgobb/checkobbv2": return ok(obbUpdate(body, "http://" + ex.getRequestHeaders().getFirst("Host")));
            case "/virtual/attri": return ok(vmFlags);
            case "/pkgobb/assetpacksparts": return assetPack(str(body, "app_pkg"), "http://" + ex.getRequestHeaders().getFirst("Host"));
            case "/virtual/model", "/gamecloud/index",
                 "/adService/ad/autoPubCnt", "/adService/ad/interstitialEcpm": return ok(new JsonObject());
            case "/trial/getrecomapps": return ok(obj("recommendList", recommendApps, "blackList", hiddenApps));
            // every place may use the platforms the app says it supports
            case "/overseaad/freqtime": return ok(jsonValue(body, "support_ad_plat"));
            case "/activity/ad": return ok(GSON.toJsonTree(activityAds));
            case "/activity/adlast": return ok(GSON.toJsonTree(splashAds.getOrDefault(
                    str(body, "place_id").isEmpty() ? 0 : Integer.parseInt(str(body, "place_id")), List.of())));
            case "/plugin/mgpkgs", "/apiservice/acq/campaign/strategy": return ok(new JsonArray());
            case "/activity/reportid", "/gp/userattr", "/apiservice/gp/fb_token", "/apiservice/devicetee",
                 "/spcapp/pkg-match-statistics", "/apiservice/acq/report/biitemset", "/apiservice/acq/report/attribution":
                reports.put(path + ":" + user, body);
                return ok(new JsonObject());
            default:
                return path.startsWith("/files/") ? files.get(path.substring(7)) : null;
        }
    }

    // --- accounts and orders ---------------------------------------------------------------

    private JsonObject login(JsonObject body) {
        String gmail = str(body, "gmail");
        if (gmail.isEmpty()) return envelope(0, "gmail missing", null);
        Account a = accounts.computeIfAbsent(gmail, k -> new Account());
        if (!str(body, "purchaseToken").isEmpty()) a.purchaseToken = str(body, "purchaseToken");
        Order o = a.purchaseToken == null ? null : orders.get(a.purchaseToken);
        boolean vip = o != null && o.paid && o.expiresAt > System.currentTimeMillis();
        // status: the VIP's period as the app reads it (2 quarter, 3 annual, else month), from the order's tier
        int status = !vip ? 0 : switch (o.productType) { case 2, 6 -> 2; case 3, 7 -> 3; default -> 1; };
        return ok(obj("exTime", vip ? o.expiresAt / 1000 : 0L, "vipType", vip ? o.productType : 0, "status", status));
    }

    /** Account deletion: the account and its link to a purchase are removed. */
    private JsonObject logout(JsonObject body) {
        String gmail = str(body, "gmail");
        if (gmail.isEmpty() || accounts.remove(gmail) == null) return envelope(0, "no such account", null);
        return ok(obj("deleted", gmail));
    }

    /** An order is valid only when the store reported it paid; the server never pays one itself. */
    private JsonObject checkOrder(JsonObject body) {
        JsonObject p = body.has("purchase") && body.get("purchase").isJsonObject() ? body.getAsJsonObject("purchase") : new JsonObject();
        String token = str(p, "purchaseToken");
        if (token.isEmpty()) return envelope(0, "purchase token missing", null);
        Order o = orders.computeIfAbsent(token, k -> new Order());
        if (o.productId == null) o.productId = str(p, "productId");
        if (!o.paid) return envelope(0, "order not paid", null);
        return ok(obj("productId", o.productId, "expiresAt", o.expiresAt));
    }

    private JsonObject priceGroup(JsonObject body) {
        String installId = str(body, "install_id");
        if (installId.isEmpty()) return envelope(0, "install_id missing", null);
        String group = priceGroupOf.computeIfAbsent(installId, k -> groups.get(Math.floorMod(k.hashCode(), groups.size())));
        JsonArray products = new JsonArray();
        for (String period : List.of("month", "quarter", "annual"))   // "_m_", "_q_", "_y_" name the sku's tier
            products.add(obj("sku", "vip_" + (period.equals("annual") ? 'y' : period.charAt(0)) + "_" + group.toLowerCase(), "period", period));
        return ok(obj("versionCode", priceVersion + "-" + group, "isImmediate", "true".equals(str(body, "is_new")),
                "groupResponse", obj("group", group, "products", products), "payUiConfig", new JsonObject()));
    }

    // --- rewarded videos -------------------------------------------------------------------

    private Rewards rewardsOf(String user) {
        Rewards r = rewards.computeIfAbsent(user, k -> new Rewards());
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (!today.equals(r.day)) { r.day = today; r.watchedToday = 0; }
        return r;
    }

    private JsonObject ruleInfo() {
        return obj("event_id", eventId, "places", GSON.toJsonTree(List.of(obj("placeId", 1, "title", "Free VIP",
                        "rewardTitle", "Watch videos for VIP", "rewardDesc", "Each rule's videos buy its hours of VIP"))),
                "rules", GSON.toJsonTree(rules), "status", 1);
    }

    private JsonObject videoDone(JsonObject body, String user) {
        if (!eventId.equals(str(body, "event_id"))) return ok(obj("status", 0));
        synchronized (this) {
            Rewards r = rewardsOf(user);
            if (r.watchedToday >= dailyVideoLimit) return ok(obj("status", 2));
            r.watched++; r.watchedToday++;
        }
        return ok(obj("status", 1));
    }

    private JsonObject exchangeNum(JsonObject body, String user) {
        if (!eventId.equals(str(body, "event_id"))) return ok(obj("status", 0));
        Rewards r = rewardsOf(user);
        return ok(obj("status", 1, "watched", r.watched, "leftExchange", r.balance(),
                "leftToday", Math.max(0, dailyVideoLimit - r.watchedToday)));
    }

    /**
     * The reward page's state: videos left today, banked videos, and the rules as the cheapest and
     * the largest reward. The only daily limit is on videos, so exchanging is at its limit once
     * today's videos are used up.
     */
    private JsonObject rewardInfo(JsonObject body, String user) {
        boolean on = eventId.equals(str(body, "event_id"));
        Rewards r = rewardsOf(user);
        Rule least = rules.stream().min((a, b) -> Integer.compare(a.requiredCount(), b.requiredCount())).orElse(new Rule(0, 0));
        Rule most = rules.stream().max((a, b) -> Integer.compare(a.requiredCount(), b.requiredCount())).orElse(least);
        return ok(obj("isLegal", on, "showIcon", on,
                "user", obj("exchangeTime", r.watchedToday, "leftWatchNum", Math.max(0, dailyVideoLimit - r.watchedToday),
                        "leftExchangeNum", r.balance()),
                "config", obj("limitTime", dailyVideoLimit, "videoCountPreReward", least.requiredCount(), "videoMaxCount", dailyVideoLimit,
                        "vipTimeStr", String.valueOf(least.rightTime() / 3600), "vipMaxTimeStr", String.valueOf(most.rightTime() / 3600))));
    }

    /** action 2 turns watched videos into VIP time (the rule asked for, else the largest one affordable); 1 and 4 only read. */
    private synchronized JsonObject exchange(JsonObject body, String user) {
        Rewards r = rewardsOf(user);
        if (str(body, "action").equals("2")) {
            JsonObject bean = body.has("reward") && body.get("reward").isJsonObject() ? body.getAsJsonObject("reward") : new JsonObject();
            String asked = str(bean, "requiredCount");
            Rule rule = rules.stream().filter(x -> asked.isEmpty() ? x.requiredCount() <= r.balance() : asked.equals(String.valueOf(x.requiredCount())))
                    .max((a, b) -> Integer.compare(a.requiredCount(), b.requiredCount())).orElse(null);
            if (rule == null || rule.requiredCount() > r.balance()) return envelope(2, "not enough videos watched", null);
            r.exchanged += rule.requiredCount();
            r.vipUntil = Math.max(r.vipUntil, System.currentTimeMillis()) + rule.rightTime() * 1000L;
        }
        return ok(rights(r));
    }

    /** One hour of VIP, once per device. */
    private synchronized JsonObject exchangeOnce(String user) {
        Rewards r = rewardsOf(user);
        if (r.onceUsed) return envelope(2, "already used", null);
        r.onceUsed = true;
        r.vipUntil = Math.max(r.vipUntil, System.currentTimeMillis()) + 3600_000L;
        return ok(rights(r));
    }

    private static JsonObject rights(Rewards r) {
        boolean on = r.vipUntil > System.currentTimeMillis();
        JsonObject right = obj("isEnabled", on);
        return obj("rights", obj("vip", right, "noAd", right, "multiOpen", right, "secretZone", right), "vipUntil", r.vipUntil);
    }

    // --- users, switches, domains ----------------------------------------------------------

    private JsonObject userInfo(JsonObject body) {
        String device = str(body, "biDeviceId");
        if (device.isEmpty()) return envelope(0, "biDeviceId missing", null);
        JsonObject u = deviceUsers.computeIfAbsent(device, k -> obj("userId", "u" + userSeq.incrementAndGet(),
                "userType", "1".equals(str(body, "newflag")) ? "new" : "old", "groupId", groups.get(Math.floorMod(k.hashCode(), groups.size()))));
        JsonObject answer = u.deepCopy();
        answer.addProperty("serverTime", System.currentTimeMillis() / 1000);
        return ok(answer);
    }

    private JsonObject userAb(String user) {
        boolean seen = abSeen.put(user, true) != null;
        JsonArray g = new JsonArray();
        g.add("ab_" + groups.get(Math.floorMod(user.hashCode(), groups.size())).toLowerCase());
        return ok(obj("groups", g, "flag", seen ? 1 : 0));
    }

    /** status 2 = on, 1 = off; percentage = share of devices that turn it on. */
    public final JsonObject switches = JsonParser.parseString("{\"umeng\":{\"status\":1,\"percentage\":0},"
            + "\"anrTrace\":{\"status\":2,\"percentage\":10},\"zendesk\":{\"status\":2,\"percentage\":100},"
            + "\"addSupport\":{\"status\":1,\"percentage\":100},\"startSupport\":{\"status\":1,\"percentage\":100}}").getAsJsonObject();

    private JsonObject functionSwitches() {
        return switches.deepCopy();
    }

    private JsonObject backupDomain(JsonObject body) {
        String domain = str(body, "domain");
        if (domain.isEmpty()) return envelope(0, "domain missing", null);
        domainFailures.merge(domain, 1, Integer::sum);
        String origin = domain.substring(domain.indexOf('.') + 1);
        String backup = backupDomains.getOrDefault(domain, backupDomains.getOrDefault(origin, ""));
        return ok(obj("domain", backup, "valid", !backup.isEmpty()));
    }

    // --- plumbing --------------------------------------------------------------------------

    private static JsonObject parseBody(String text, String type) {
        if (type.contains("x-www-form-urlencoded") && !text.startsWith("{")) {
            JsonObject o = new JsonObject();
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                o.add(k, v.startsWith("{") ? JsonParser.parseString(v) : GSON.toJsonTree(v));
            }
            return o;
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&"))
            if (pair.startsWith(key + "=")) return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    /** A JSON value of the body, also when a form sent it as text. */
    private static JsonElement jsonValue(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()) : e;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject ok(JsonElement data) {
        return envelope(1, "", data);
    }

    /** The asset pack of a package: its version and files (each served under /files/), or no data. */
    private JsonObject assetPack(String pkg, String base) {
        String version = pkg == null ? null : assetVersions.get(pkg);
        if (version == null) return envelope(1, "ok", null);
        JsonArray parts = new JsonArray();
        for (String name : assetFiles.getOrDefault(pkg, List.of())) {
            byte[] data = files.get(name);
            if (data != null) parts.add(obj("name", name, "url", base + "/files/" + name, "size", data.length));
        }
        return ok(obj("version", version, "files", parts));
    }

    static JsonObject envelope(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }
}
