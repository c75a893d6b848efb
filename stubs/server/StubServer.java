/*
 * Stand-in for the app's REST server, which cannot be had here. It answers, on 127.0.0.1, each
 * endpoint that the app's three clients (ApiClient, LegacyApiClient, WebsiteApiClient) call,
 * written from those callers only: JSON field names from api/datamodel, dates as
 * yyyy-MM-dd'T'HH:mm:ss. It keeps in memory what the app sends and answers from that; what the
 * app only reads is seeded from stubs/server/seed.json. Images, pages and the apk it serves are
 * plain placeholders. Verification codes, standing in for the SMS gateway, are printed on the
 * console. Start: java server.StubServer [port] [seed file]  (default 8085, stubs/server/seed.json)
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class StubServer {

    private final Gson gson = new Gson();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    private final Map<Long, JsonObject> users = new HashMap<>();
    private final Map<Long, String> codes = new HashMap<>();
    private final Map<Long, List<JsonObject>> trips = new HashMap<>();
    private final Set<String> tripUuids = new HashSet<>();
    private final Map<Long, List<JsonObject>> events = new HashMap<>();
    private final Map<Long, List<JsonObject>> messages = new HashMap<>();
    private final Map<Long, Set<Long>> sponsorRegistrations = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JsonObject> contactMessages = new ArrayList<>();
    private long nextId = 1000;
    private String failing;
    private HttpServer http;
    private String base;

    public StubServer(String seedFile) throws IOException {
        seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(seedFile)),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        StubServer server = new StubServer(args.length > 1 ? args[1] : "stubs/server/seed.json");
        server.start(port);
        System.out.println("Stand-in server on " + server.getBase() + " (verification codes print here)");
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The address to give the app's setting, e.g. http://127.0.0.1:8085/ */
    public String getBase() {
        return base;
    }

    /** Serves another version from ver.txt, as after a new release (for tests). */
    public synchronized void setVersion(int versionCode, int isForce) {
        seed.getAsJsonObject("version").addProperty("vCode", versionCode);
        seed.getAsJsonObject("version").addProperty("isForce", isForce);
    }

    /** Answers this request, e.g. "GET /api/user", with status 500 until given null (for tests). */
    public synchronized void fail(String request) {
        failing = request;
    }

    /** The last code made for a number, as the SMS would carry it. */
    public synchronized String getCode(long phoneNumber) {
        return codes.get(phoneNumber);
    }

    /** The contact-us messages received so far, as sent. */
    public synchronized List<JsonObject> getContactMessages() {
        return new ArrayList<>(contactMessages);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        System.out.println(method + " " + exchange.getRequestURI());
        try {
            if ((method + " " + path).equals(failing)) {
                send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                Object answer = api(method, path.substring(5), query, body,
                        exchange.getRequestHeaders().getFirst("Content-Type"));
                if (answer == null) {
                    send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                } else if (answer instanceof String) {
                    send(exchange, 200, "text/plain", ((String) answer).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8",
                            gson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/ver.txt")) {
                JsonObject version = copy(seed.getAsJsonObject("version"));
                version.addProperty("appUrl", base + version.get("appUrl").getAsString());
                send(exchange, 200, "application/json", gson.toJson(version).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stepapp.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive",
                        "placeholder apk: not a real package".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                byte[] image = uploads.containsKey(path) ? uploads.get(path) : placeholderImage(path);
                send(exchange, 200, "image/png", image);
            } else if (path.startsWith("/pages/")) {
                String page = "<html><body><h1>" + path.substring(7) + "</h1><p>placeholder page</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers an api/ endpoint: a JsonElement, a String for a raw body, or null for no endpoint. */
    private Object api(String method, String endpoint, Map<String, String> query, byte[] body, String contentType) {
        boolean get = method.equals("GET");
        switch (endpoint) {
            case "user":
                if (get) {
                    JsonObject user = users.get(parseLong(query.get("cellphone")));
                    return user == null ? JsonNull.INSTANCE : user;
                }
                if (method.equals("POST")) return register(json(body).getAsJsonObject());
                if (contentType != null && contentType.startsWith("multipart/")) return uploadImage(body, contentType);
                return updateUser(json(body).getAsJsonObject());
            case "verification":
                if (get) return verify(query);
                return sendCode(json(body).getAsJsonObject().get("xid").getAsLong());
            case "walkinghistory":
                if (get) return walkPage(parseLong(query.get("xid")), Integer.parseInt(query.get("pagenumber")));
                return storeTrips(json(body).getAsJsonArray());
            case "slider":
                return withUrls(seed.getAsJsonArray("banners"), "Url");
            case "sponser":
                return sponsors(parseLong(query.get("userid")));
            case "usersponser":
                return registerToSponsor(parseLong(query.get("userid")), parseLong(query.get("sponserid")));
            case "city":
                return cities(Integer.parseInt(query.get("type")), query.get("parentid"));
            case "userevent":
                return get ? itemsOf(events, "events", parseLong(query.get("xid")), "ID", "IsRead", "Url")
                        : markRead(events, json(body).getAsJsonArray(), "ID", "IsRead");
            case "usermessage":
                return get ? itemsOf(messages, "messages", parseLong(query.get("xid")), "xID", "xIsRead", null)
                        : markRead(messages, json(body).getAsJsonArray(), "xID", "xIsRead");
            case "contactus":
                JsonObject contact = json(body).getAsJsonObject();
                if (!contact.has("xUserId") || !users.containsKey(contact.get("xUserId").getAsLong()))
                    return status(false, "کاربر پیدا نشد");
                contactMessages.add(contact);
                return status(true, "پیام شما دریافت شد");
            case "content":
                JsonElement text = seed.getAsJsonObject("content").get(query.get("key"));
                return text == null ? new JsonPrimitive("") : text;
            case "findfriends":
                return findFriends(json(body).getAsJsonArray());
            default:
                return null;
        }
    }

    private JsonObject register(JsonObject user) {
        long id = user.get("xID").getAsLong();
        if (users.containsKey(id)) return status(false, "این شماره قبلا ثبت نام کرده است");
        user.addProperty("xTotalWalkingDistance", 0);
        user.addProperty("xBonus", 0.0);
        user.addProperty("xAddingDate", dateFormat.format(new Date()));
        users.put(id, user);
        return sendCode(id);
    }

    private JsonObject sendCode(long id) {
        if (!users.containsKey(id)) return status(false, "این شماره ثبت نشده است");
        String code = String.valueOf(10000 + random.nextInt(90000));
        codes.put(id, code);
        System.out.println("SMS to " + id + ": verification code " + code);
        return status(true, "کد تایید برای شما پیامک شد");
    }

    private String verify(Map<String, String> query) {
        long id = parseLong(query.get("xid"));
        String code = codes.get(id);
        if (code == null || !code.equals(query.get("code")) || !users.containsKey(id)) return "false";
        users.get(id).addProperty("xPassword", query.get("Password"));
        users.get(id).addProperty("xRegisterGeo", query.get("RegisterGeo"));
        codes.remove(id);
        return "true";
    }

    private JsonObject updateUser(JsonObject fields) {
        JsonObject user = users.get(fields.get("xID").getAsLong());
        if (user == null) return status(false, "کاربر پیدا نشد");
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (!field.getValue().isJsonNull()) user.add(field.getKey(), field.getValue());
        }
        user.addProperty("xUpdateDate", dateFormat.format(new Date()));
        return status(true, "اطلاعات شما ثبت شد");
    }

    private JsonObject uploadImage(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String id = null;
        byte[] image = null;
        for (byte[] part : split(body, boundary.getBytes(StandardCharsets.ISO_8859_1))) {
            int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (headerEnd < 0) continue;
            String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(part, headerEnd + 4, part.length - 2);
            if (headers.contains("filename=")) image = content;
            else if (headers.contains("name=\"id\"")) id = new String(content, StandardCharsets.UTF_8).trim();
        }
        JsonObject user = id == null ? null : users.get(parseLong(id));
        if (user == null || image == null) return status(false, "تصویر ثبت نشد");
        String path = "/files/profile-" + id + "-" + (nextId++) + ".jpg";
        uploads.put(path, image);
        user.addProperty("xUrl", base + path.substring(1));
        user.addProperty("xMD5", md5(image));
        return status(true, "تصویر ثبت شد");
    }

    private JsonArray walkPage(long id, int page) {
        List<JsonObject> all = new ArrayList<>(trips.containsKey(id) ? trips.get(id) : new ArrayList<JsonObject>());
        java.util.Collections.sort(all, new java.util.Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("xStartDate").getAsString().compareTo(a.get("xStartDate").getAsString());
            }
        });
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * 20; i < Math.min(all.size(), page * 20); i++) answer.add(all.get(i));
        return answer;
    }

    private JsonObject storeTrips(JsonArray sent) {
        for (JsonElement element : sent) {
            JsonObject trip = element.getAsJsonObject();
            JsonObject user = users.get(trip.get("xUserID").getAsLong());
            if (user == null || !tripUuids.add(trip.get("xUUID").getAsString())) continue;
            trip.addProperty("xID", nextId++);
            trip.addProperty("xUpdateDate", dateFormat.format(new Date()));
            if (!trips.containsKey(user.get("xID").getAsLong())) trips.put(user.get("xID").getAsLong(), new ArrayList<JsonObject>());
            trips.get(user.get("xID").getAsLong()).add(trip);
            user.addProperty("xTotalWalkingDistance", user.get("xTotalWalkingDistance").getAsLong() + trip.get("xDistance").getAsLong());
            user.addProperty("xBonus", user.get("xBonus").getAsDouble() + trip.get("xGainedBonus").getAsDouble());
        }
        return status(true, "");
    }

    private JsonArray sponsors(long userId) {
        JsonArray answer = withUrls(seed.getAsJsonArray("sponsors"), "Url", "SponserUrl", "SponserWebsite");
        Set<Long> registered = sponsorRegistrations.get(userId);
        for (JsonElement sponsor : answer) {
            JsonObject item = sponsor.getAsJsonObject();
            item.addProperty("IsUserRegistered", registered != null && registered.contains(item.get("ID").getAsLong()));
        }
        return answer;
    }

    private JsonObject registerToSponsor(long userId, long sponsorId) {
        JsonObject user = users.get(userId);
        for (JsonElement sponsor : seed.getAsJsonArray("sponsors")) {
            if (user == null || sponsor.getAsJsonObject().get("ID").getAsLong() != sponsorId) continue;
            if (user.get("xBonus").getAsDouble() < sponsor.getAsJsonObject().get("Bonus").getAsDouble())
                return status(false, "بن همراه شما برای این طرح کافی نیست");
            if (!sponsorRegistrations.containsKey(userId)) sponsorRegistrations.put(userId, new HashSet<Long>());
            sponsorRegistrations.get(userId).add(sponsorId);
            return status(true, "ثبت نام شما انجام شد");
        }
        return status(false, "طرح یا کاربر پیدا نشد");
    }

    private JsonArray cities(int type, String parentId) {
        JsonArray answer = new JsonArray();
        for (JsonElement province : seed.getAsJsonArray("provinces")) {
            JsonObject item = province.getAsJsonObject();
            if (type == 0) {
                JsonObject city = new JsonObject();
                city.add("xID", item.get("xID"));
                city.add("xName", item.get("xName"));
                answer.add(city);
            } else if (item.get("xID").getAsString().equals(parentId)) {
                answer.addAll(item.getAsJsonArray("cities"));
            }
        }
        return answer;
    }

    /** A user's events or messages: the seed's items for everyone ("*"), each user with own copies. */
    private JsonArray itemsOf(Map<Long, List<JsonObject>> store, String key, long userId, String idField, String readField, String urlField) {
        if (!store.containsKey(userId)) {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement element : seed.getAsJsonObject(key).getAsJsonArray("*")) {
                JsonObject item = copy(element.getAsJsonObject());
                item.addProperty(idField, nextId++);
                item.addProperty(readField, false);
                if (urlField != null) item.addProperty(urlField, base + item.get(urlField).getAsString());
                items.add(item);
            }
            store.put(userId, items);
        }
        JsonArray answer = new JsonArray();
        for (JsonObject item : store.get(userId)) answer.add(item);
        return answer;
    }

    private JsonObject markRead(Map<Long, List<JsonObject>> store, JsonArray ids, String idField, String readField) {
        Set<Long> read = new HashSet<>();
        for (JsonElement id : ids) read.add(id.getAsLong());
        for (List<JsonObject> items : store.values()) {
            for (JsonObject item : items) {
                if (read.contains(item.get(idField).getAsLong())) item.addProperty(readField, true);
            }
        }
        return status(true, "");
    }

    private JsonArray findFriends(JsonArray phoneNumbers) {
        JsonArray answer = new JsonArray();
        for (JsonElement number : phoneNumbers) {
            JsonObject user = users.get(parseLong(number.getAsString()));
            if (user == null) continue;
            JsonObject pair = new JsonObject();
            pair.add("m_Item1", number);
            pair.add("m_Item2", user.get("xTotalWalkingDistance"));
            answer.add(pair);
        }
        return answer;
    }

    private JsonArray withUrls(JsonArray items, String... urlFields) {
        JsonArray answer = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = copy(element.getAsJsonObject());
            for (String field : urlFields) item.addProperty(field, base + item.get(field).getAsString());
            if (item.get("Url").getAsString().startsWith(base + "files/"))
                item.addProperty("MD5", md5(placeholderImage("/" + item.get("Url").getAsString().substring(base.length()))));
            answer.add(item);
        }
        return answer;
    }

    private JsonObject status(boolean ok, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("Status", ok);
        status.addProperty("Message", message);
        return status;
    }

    /** A solid square whose colour comes from the file's name, as PNG. */
    private byte[] placeholderImage(String path) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long parseLong(String number) {
        return Long.parseLong(number.replaceAll("[^0-9]", ""));
    }

    private static JsonObject copy(JsonObject item) {
        return new JsonParser().parse(item.toString()).getAsJsonObject();
    }

    private static JsonElement json(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }

    private static List<byte[]> split(byte[] data, byte[] boundary) {
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(data, boundary, 0);
        while (start >= 0) {
            int next = indexOf(data, boundary, start + boundary.length);
            if (next < 0) break;
            parts.add(java.util.Arrays.copyOfRange(data, start + boundary.length + 2, next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
