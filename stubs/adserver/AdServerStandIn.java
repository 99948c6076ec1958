package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.model.entities.BidAd;
import com.tapsdk.tapad.model.entities.BidRequest;
import com.tapsdk.tapad.model.entities.BidResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ad server, so the SDK code runs on this machine: a small HTTP server on
 * 127.0.0.1 (any free port) serving the endpoints the SDK calls from the data file
 * stubs/adserver/ads.json (ads per space id, the global config) and the apps' APKs in
 * stubs/adserver/apk/ (small real packages, one per app key). Every URL inside an ad points back
 * at this server. It records every request it serves (see {@link #requests()}) and logs it.
 * Start it in-process with {@code new AdServerStandIn().start()}, which returns its base URL, or
 * alone with its main method.
 */
public class AdServerStandIn {
    public static final String DEFAULT_DATA = "stubs/adserver/ads.json";
    /** Code of a bid response for a space with no ads. */
    public static final int NO_AD_CODE = 4004;

    /** One request as the server received it. */
    public static class Recorded {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;
        /** The request's headers, each name with all its values. */
        public final Map<String, List<String>> headers;

        Recorded(String method, String path, String query, byte[] body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        /** All values of a header, the name matched without regard to case. */
        public List<String> header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
            return Collections.emptyList();
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    private final String dataPath;
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<Recorded>());
    /** Track ids of the ads served, and those whose view was reported. */
    private final Set<String> served = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> viewed = Collections.synchronizedSet(new HashSet<String>());
    private HttpServer server;
    private String baseUrl;
    private JSONObject data;

    public AdServerStandIn() {
        this(DEFAULT_DATA);
    }

    public AdServerStandIn(String dataPath) {
        this.dataPath = dataPath;
    }

    public synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("cannot read ad data " + dataPath, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** A copy of the requests served so far, oldest first. */
    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests served so far whose path starts with the given prefix. */
    public List<Recorded> requests(String pathPrefix) {
        List<Recorded> out = new ArrayList<>();
        for (Recorded r : requests()) {
            if (r.path.startsWith(pathPrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Recorded recorded = new Recorded(exchange.getRequestMethod(), path, query, body, new HashMap<>(exchange.getRequestHeaders()));
        requests.add(recorded);
        try {
            if (path.equals("/bid/adn_sdk/api_v2")) {
                reply(exchange, 200, "application/x-protobuf", bid(BidRequest.parseFrom(body)).toByteArray());
            } else if (path.equals("/sdk-config/global_config")) {
                json(exchange, ok(resolve(data.getJSONObject("global_config"))));
            } else if (path.equals("/ad-config/pre_load")) {
                json(exchange, ok(preload(new JSONObject(new String(body, StandardCharsets.UTF_8)))));
            } else if (path.equals("/ad-config/reward_verify")) {
                json(exchange, ok(rewardVerify(new JSONObject(new String(body, StandardCharsets.UTF_8)))));
            } else if (path.equals("/user_activities/report")) {
                json(exchange, ok(userActions(new JSONObject(new String(body, StandardCharsets.UTF_8)))));
            } else if (path.equals("/event/report") || path.equals("/bid/notice")) {
                json(exchange, ok(new JSONObject()));
            } else if (path.startsWith("/download-info/")) {
                json(exchange, ok(downloadInfo(path.substring("/download-info/".length()))));
            } else if (path.startsWith("/material/")) {
                material(exchange, path.substring("/material/".length()));
            } else if (path.startsWith("/monitor/")) {
                String trackId = param(query, "track_id");
                if (path.startsWith("/monitor/view") && trackId != null) {
                    viewed.add(trackId);
                }
                reply(exchange, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/landing/")) {
                reply(exchange, 200, "text/html", ("<html><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[ad server stand-in] " + recorded + " -> " + exchange.getResponseCode());
    }

    private BidResponse bid(BidRequest request) throws Exception {
        BidResponse.Builder response = BidResponse.newBuilder()
            .setRequestId(request.getRequestId())
            .setBidId(UUID.randomUUID().toString());
        int spaceId = request.getImpressionsCount() > 0 ? request.getImpressions(0).getSpaceId() : 0;
        JSONArray ads = data.getJSONObject("spaces").optJSONArray(String.valueOf(spaceId));
        if (ads == null || ads.length() == 0) {
            return response.setCode(NO_AD_CODE).setMessage("no ad for space " + spaceId).build();
        }
        long expire = System.currentTimeMillis() / 1000 + data.optLong("ttl_seconds", 1800);
        for (int i = 0; i < ads.length(); i++) {
            String trackId = UUID.randomUUID().toString();
            served.add(trackId);
            response.addAds(toBidAd(ads.getJSONObject(i), trackId, expire, request.getMedia().getMediaId()));
        }
        return response.build();
    }

    private BidAd toBidAd(JSONObject ad, String trackId, long expire, long mediaId) throws Exception {
        ad = resolve(ad);
        BidAd.Material.Builder material = BidAd.Material.newBuilder()
            .setTitle(ad.optString("title"))
            .setDescription(ad.optString("description"))
            .setMaterialType(ad.optInt("material_type", 1));
        JSONArray images = ad.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            material.addImages(BidAd.Image.newBuilder().setUrl(images.getString(i)));
        }
        if (ad.has("video")) {
            material.addVideos(BidAd.Video.newBuilder().setUrl(ad.getString("video")).setDuration(ad.optInt("duration")));
        }
        BidAd.Interaction.Builder interaction = BidAd.Interaction.newBuilder()
            .setInteractionType(ad.optInt("interaction_type"))
            .setFloatingLayerStyle(ad.optInt("floating_layer_style"))
            .setUrl(ad.optString("url"));
        BidAd.Builder bidAd = BidAd.newBuilder()
            .setTrackId(trackId)
            .setExpireTime(expire)
            .setMediaId(mediaId)
            .setMaterial(material)
            .setViewInteraction(interaction)
            .setBtnInteraction(interaction)
            .setIncentiveTime(ad.optInt("incentive_time"))
            .setRenderStyles(BidAd.RenderStyles.newBuilder()
                .setSkipStyle(ad.optInt("skip_style"))
                .setExpressFeedAdStyle(ad.optString("style")))
            .setViewMonitor(monitor("view", trackId))
            .setClickMonitor(monitor("click", trackId))
            .setVideoViewMonitor(monitor("video_view", trackId))
            .setDownloadStartMonitor(monitor("download_start", trackId));
        if (ad.has("logo")) {
            bidAd.setLogo(BidAd.Image.newBuilder().setUrl(ad.getString("logo")));
        }
        String appKey = ad.optString("app", "");
        if (!appKey.isEmpty()) {
            bidAd.setApp(toApp(appKey));
        }
        return bidAd.build();
    }

    private BidAd.App toApp(String appKey) throws Exception {
        JSONObject app = resolve(data.getJSONObject("apps").getJSONObject(appKey));
        byte[] apk = apkBytes(appKey);
        return BidAd.App.newBuilder()
            .setAppName(app.optString("app_name"))
            .setPackageName(app.optString("package_name"))
            .setAppVersion(app.optString("app_version"))
            .setAppDeveloper(app.optString("app_developer"))
            .setAppIcon(BidAd.Image.newBuilder().setUrl(app.optString("icon")))
            .setAppSize(app.optString("app_size"))
            .setTapScore((float) app.optDouble("tap_score", 0))
            .setAppDescUrl(app.optString("desc_url"))
            .setAppPermissionsLink(app.optString("permissions_url"))
            .setAppPrivacyPolicy(app.optString("privacy_url"))
            .setApkSize(apk.length)
            .setApkMd5(md5(apk))
            .addApkUrls(BidAd.ApkUrl.newBuilder().setUrl(baseUrl + "/material/" + appKey + ".apk")
                .setExpire(data.optLong("ttl_seconds", 1800)))
            .setDownloadInfoUrl(baseUrl + "/download-info/" + appKey)
            .build();
    }

    private BidAd.Monitor monitor(String event, String trackId) {
        return BidAd.Monitor.newBuilder().addUrls(baseUrl + "/monitor/" + event + "?track_id=" + trackId).build();
    }

    /** Each asked track id with expo_status 1 when this server served it and its view is not reported yet. */
    private JSONObject preload(JSONObject request) throws Exception {
        JSONArray ids = request.optJSONArray("track_id");
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String trackId = ids.getString(i);
            boolean showable = served.contains(trackId) && !viewed.contains(trackId);
            list.put(new JSONObject().put("track_id", trackId).put("expo_status", showable ? 1 : 0));
        }
        return new JSONObject().put("expo_info", list);
    }

    private JSONObject rewardVerify(JSONObject request) throws Exception {
        String trackId = request.optString("track_id");
        return new JSONObject().put("track_id", trackId).put("verified", served.contains(trackId));
    }

    private JSONObject userActions(JSONObject request) throws Exception {
        JSONArray actions = request.optJSONArray("user_action");
        return new JSONObject()
            .put("request_id", request.optString("request_id"))
            .put("accepted", actions == null ? 0 : actions.length());
    }

    private JSONObject downloadInfo(String appKey) throws Exception {
        JSONObject app = resolve(data.getJSONObject("apps").getJSONObject(appKey));
        byte[] apk = apkBytes(appKey);
        JSONArray urls = new JSONArray().put(new JSONObject().put("url", baseUrl + "/material/" + appKey + ".apk")
            .put("expire", data.optLong("ttl_seconds", 1800)));
        return new JSONObject()
            .put("identifier", app.optString("package_name"))
            .put("size", apk.length)
            .put("md5", md5(apk))
            .put("apk_urls", urls);
    }

    private void material(HttpExchange exchange, String name) throws IOException {
        if (name.endsWith(".png")) {
            reply(exchange, 200, "image/png", png(name));
        } else if (name.endsWith(".mp4")) {
            reply(exchange, 200, "video/mp4", ("stand-in video " + name).getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".apk")) {
            replyRange(exchange, "application/vnd.android.package-archive", apkBytes(name.substring(0, name.length() - 4)));
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A small one-colour image, its colour taken from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The app's APK from the apk folder beside the data file (apk/<app key>.apk). */
    private byte[] apkBytes(String appKey) throws IOException {
        return Files.readAllBytes(Paths.get(dataPath).resolveSibling("apk").resolve(appKey + ".apk"));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("code", 0).put("msg", "").put("data", data);
    }

    /** A copy of the object with "{base}" in its strings replaced by this server's base URL. */
    private JSONObject resolve(JSONObject object) throws Exception {
        return new JSONObject(object.toString().replace("{base}", baseUrl));
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    private static void json(HttpExchange exchange, JSONObject body) throws Exception {
        reply(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers a "Range: bytes=first-[last]" request with that part (206), as download servers do. */
    private static void replyRange(HttpExchange exchange, String type, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=") || body.length == 0) {
            reply(exchange, 200, type, body);
            return;
        }
        // Reads only one range of the form first-last, unlike HTTP range requests. There,
        // bytes=-500 asks for the last 500 bytes; here the empty first bound makes parseInt throw,
        // so handle answers 500. A first bound equal to the body length gives an empty 206, and
        // one past it throws and gives 500, where HTTP answers an unsatisfiable range with 416.
        String[] bounds = range.substring("bytes=".length()).split("-", 2);
        int first = Integer.parseInt(bounds[0].trim());
        int last = bounds.length > 1 && !bounds[1].trim().isEmpty() ? Integer.parseInt(bounds[1].trim()) : body.length - 1;
        last = Math.min(last, body.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        reply(exchange, 206, type, Arrays.copyOfRange(body, first, last + 1));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        AdServerStandIn server = new AdServerStandIn(args.length > 0 ? args[0] : DEFAULT_DATA);
        System.out.println("ad server stand-in at " + server.start());
        Thread.currentThread().join();
    }
}
