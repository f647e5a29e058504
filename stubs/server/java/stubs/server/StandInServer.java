/*
 * Stand-in for the app's backend server, written for this project (the real server is not
 * available). It runs on the JDK's com.sun.net.httpserver on this machine and serves the paths
 * that com.bridenia.Api.ApiService calls (/api/<Name>/), the media audio at /api/ClientMedia/,
 * the update feed, the APK, placeholder images and a payment page, computed from catalogue.json
 * beside this source tree and from its own in-memory state (users, profiles, action logs,
 * messages, FCM tokens, download history). Sign-in and billing are not rebuilt: a phone number
 * gets a random PIN printed on the console, only that PIN signs in, nobody ever has credit, paid
 * media is refused, and the payment page completes no purchase.
 * Start: java -cp <gson jar>:<classes> stubs.server.StandInServer [port, default 8085]
 * [catalogue, default stubs/server/catalogue.json]; tests: new StandInServer().start(0) / stop().
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final String DEFAULT_CATALOGUE = "stubs/server/catalogue.json";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject catalogue;
    private final Map<Integer, JsonObject> mediaById = new HashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> actionLogs = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> downloads = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> servedCount = new ConcurrentHashMap<>();
    private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public StandInServer() throws IOException {
        this(Paths.get(DEFAULT_CATALOGUE));
    }

    public StandInServer(Path cataloguePath) throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(cataloguePath), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : catalogue.getAsJsonArray("mediae")) {
            mediaById.put(e.getAsJsonObject().get("MediaId").getAsInt(), e.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        StandInServer standIn = new StandInServer(Paths.get(args.length > 1 ? args[1] : DEFAULT_CATALOGUE));
        System.out.println("Stand-in server listening on http://127.0.0.1:" + standIn.start(port));
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. Returns the port in use. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The PIN last issued to this phone number (it is also printed on the console). */
    public String pinFor(String phone) {
        return pins.get(phone);
    }

    public JsonObject profile(String phone) {
        return profiles.get(phone);
    }

    /** The push token last sent for this phone number. */
    public String fcmToken(String phone) {
        return fcmTokens.get(phone);
    }

    public List<JsonObject> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String phone = q.get("Phone");
            if (lower.startsWith("/api/")) {
                String name = lower.substring(5).replaceAll("/+$", "");
                api(ex, name, q, body, phone);
            } else if (lower.equals("/") || lower.isEmpty()) {
                send(ex, 200, "text/plain; charset=utf-8", "stand-in server".getBytes(StandardCharsets.UTF_8));
            } else if (lower.endsWith(".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk());
            } else if (lower.startsWith("/update")) {
                json(ex, 200, catalogue.get("updates"));
            } else if (lower.startsWith("/pay")) {
                String page = "<html><body dir=\"rtl\"><h3>درگاه پرداخت</h3><p>طرح " + escape(q.get("PlanId"))
                        + "</p><p>پرداخت در این سرور انجام نمی‌شود و خریدی ثبت نخواهد شد.</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (lower.matches(".*\\.(png|jpg|jpeg|gif|webp)$") || lower.startsWith("/upload/")) {
                send(ex, 200, "image/png", png(path.hashCode()));
            } else {
                error(ex, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String name, Map<String, String> q, String body, String phone) throws IOException {
        switch (name) {
            case "baseinfo":
                json(ex, 200, baseInfo(phone));
                return;
            case "tellogin": {
                if (blank(phone)) { error(ex, 400, "شماره تلفن وارد نشده است"); return; }
                String pin = String.format(java.util.Locale.ROOT, "%05d", random.nextInt(100000));
                pins.put(phone, pin);
                System.out.println("Stand-in server: PIN for " + phone + " is " + pin);
                json(ex, 200, result(true));
                return;
            }
            case "verifypin": {
                String pin = pins.get(phone == null ? "" : phone);
                if (pin == null || !pin.equals(q.get("Pin"))) { error(ex, 401, "کد تأیید نادرست است"); return; }
                pins.remove(phone);
                JsonObject user = profiles.computeIfAbsent(phone, p -> new JsonObject());
                user.addProperty("PhoneNumber", phone);
                user.addProperty("VerifyPhone", true);
                json(ex, 200, user);
                return;
            }
            case "userprofile": {
                if (blank(phone)) { error(ex, 400, "no phone"); return; }
                JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
                for (String key : new String[]{"planUsageLimit", "PlanUsageLimit", "lastActivePlanExpiration", "LastActivePlanExpiration", "activeDate", "ActiveDate"}) {
                    sent.remove(key);
                }
                profiles.put(phone, sent);
                json(ex, 200, result(true));
                return;
            }
            case "fcmtoken":
                fcmTokens.put(blank(phone) ? q.getOrDefault("DevId", "") : phone, q.getOrDefault("FcmToken", ""));
                json(ex, 200, result(true));
                return;
            case "message": {
                if (blank(phone)) { error(ex, 400, "no phone"); return; }
                JsonObject message = JsonParser.parseString(body).getAsJsonObject();
                message.addProperty("Phone", phone);
                message.addProperty("D", System.currentTimeMillis());
                synchronized (messages) {
                    messages.add(message);
                }
                System.out.println("Stand-in server: message from " + phone + ": " + message);
                json(ex, 200, result(true));
                return;
            }
            case "useractivitylog": {
                if (blank(phone)) { error(ex, 400, "no phone"); return; }
                JsonArray sent = JsonParser.parseString(body).getAsJsonArray();
                List<JsonObject> logs = actionLogs.computeIfAbsent(phone, p -> new ArrayList<>());
                synchronized (logs) {
                    for (JsonElement e : sent) {
                        JsonObject log = e.getAsJsonObject();
                        // The first entry of a batch carries the phone digits above bit 32.
                        log.addProperty("C", log.get("C").getAsLong() & 0xFFFFFFFFL);
                        log.remove("DevId");
                        logs.add(log);
                    }
                }
                JsonObject answer = result(true);
                answer.addProperty("count", sent.size());
                json(ex, 200, answer);
                return;
            }
            case "useractionhistory":
                json(ex, 200, listAnswer("ua", blank(phone) ? null : newestTrackListOnly(actionLogs.get(phone)), q.get("Since")));
                return;
            case "userdownloadhistory":
                json(ex, 200, listAnswer("ua", blank(phone) ? null : downloads.get(phone), q.get("Since")));
                return;
            case "usersoldplan":
                json(ex, 200, listAnswer("sp", null, null));
                return;
            case "usercredit": {
                JsonObject answer = credit();
                answer.add("salesPlanTypes", catalogue.get("salesPlanTypes"));
                json(ex, 200, answer);
                return;
            }
            case "salesplanrequest": {
                JsonObject answer = new JsonObject();
                answer.addProperty("link", "http://" + ex.getRequestHeaders().getFirst("Host") + "/pay/?PlanId="
                        + q.getOrDefault("PlanId", "") + "&Phone=" + (blank(phone) ? "" : phone));
                json(ex, 200, answer);
                return;
            }
            case "clientmedia":
                clientMedia(ex, q, phone);
                return;
            default:
                error(ex, 404, "unknown call " + name);
        }
    }

    /** Free media only: nobody has credit here, so paid media is refused. */
    private void clientMedia(HttpExchange ex, Map<String, String> q, String phone) throws IOException {
        JsonObject media;
        try {
            media = mediaById.get(Integer.parseInt(q.getOrDefault("IntroId", "")));
        } catch (NumberFormatException e) {
            media = null;
        }
        if (media == null) { error(ex, 404, "no such media"); return; }
        if (blank(phone)) { error(ex, 401, "sign in first"); return; }
        if (!media.get("IsFree").getAsBoolean()) { error(ex, 403, "no credit for this media"); return; }
        int id = media.get("MediaId").getAsInt();
        if (!"HEAD".equals(ex.getRequestMethod())) {
            servedCount.merge(id, 1, Integer::sum);
            JsonObject item = new JsonObject();
            item.addProperty("D", System.currentTimeMillis());
            item.addProperty("C", id);
            item.addProperty("Desc", q.getOrDefault("DevId", ""));
            List<JsonObject> list = downloads.computeIfAbsent(phone, p -> new ArrayList<>());
            synchronized (list) {
                list.add(item);
            }
        }
        send(ex, 200, "audio/wav", wav(id));
    }

    private JsonObject baseInfo(String phone) {
        JsonObject answer = catalogue.deepCopy();
        answer.remove("updates");
        for (JsonElement e : answer.getAsJsonArray("mediae")) {
            JsonObject media = e.getAsJsonObject();
            int served = servedCount.getOrDefault(media.get("MediaId").getAsInt(), 0);
            media.addProperty("DownloadCount", media.get("DownloadCount").getAsInt() + served);
            media.addProperty("PlayCount", media.get("PlayCount").getAsInt() + served);
        }
        if (!blank(phone) && profiles.containsKey(phone)) {
            JsonObject user = profiles.get(phone).deepCopy();
            user.addProperty("PhoneNumber", phone);
            user.addProperty("PlanUsageLimit", 0);
            answer.add("clientUser", user);
        }
        return answer;
    }

    private static JsonObject credit() {
        JsonObject answer = new JsonObject();
        answer.addProperty("PlanUsageLimit", 0);
        return answer;
    }

    /**
     * A TrackList entry (target type 9 in bits 4-7 of C) is a snapshot of all of the user's track
     * lists, so of those entries only the newest stands; the others stay as they are.
     */
    private static List<JsonObject> newestTrackListOnly(List<JsonObject> logs) {
        if (logs == null) return null;
        List<JsonObject> kept = new ArrayList<>();
        synchronized (logs) {
            JsonObject newest = null;
            for (JsonObject log : logs) {
                if (isTrackList(log) && (newest == null || log.get("D").getAsLong() >= newest.get("D").getAsLong())) newest = log;
            }
            for (JsonObject log : logs) {
                if (!isTrackList(log) || log == newest) kept.add(log);
            }
        }
        return kept;
    }

    private static boolean isTrackList(JsonObject log) {
        return ((log.get("C").getAsLong() >> 4) & 0xF) == 9;
    }

    private static JsonObject listAnswer(String key, List<JsonObject> items, String since) {
        long from = 0;
        try {
            if (since != null) from = Long.parseLong(since);
        } catch (NumberFormatException ignored) {
        }
        JsonArray array = new JsonArray();
        if (items != null) {
            synchronized (items) {
                for (JsonObject item : items) {
                    if (item.get("D").getAsLong() > from) array.add(item);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add(key, array);
        return answer;
    }

    private static JsonObject result(boolean ok) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", ok);
        return answer;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void json(HttpExchange ex, int status, JsonElement value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject answer = result(false);
        answer.addProperty("message", message);
        json(ex, status, answer);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : data.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** A 64x64 PNG of one colour picked from the seed. */
    static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed & 0xFF) / 255f, 0.45f, 0.8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * 5 s of a sine tone, 8 kHz mono 16-bit PCM (80,044 bytes, the catalogue's "78 KB"), its pitch
     * taken from the media id. The player counts cached files under 64 KiB as broken and wipes them.
     */
    static byte[] wav(int mediaId) {
        int rate = 8000, samples = rate * 5;
        double freq = 220 + (mediaId % 12) * 30;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000));
        return b.array();
    }

    /** A zip holding only a placeholder entry; it is the file to download, not an installable app. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            JsonElement latest = catalogue.getAsJsonArray("updates").get(0);
            zip.write(("Stand-in APK, version " + latest.getAsJsonObject().get("version").getAsString()).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
