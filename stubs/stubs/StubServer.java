/*
 * Stand-in for the error book backend, which is not available here: a small HTTP server on this
 * machine (JDK only) that serves every endpoint ApiClient calls, with the {success, code, message,
 * data} envelope, keeping users, images and analyses in memory. Its SMS sender and its image
 * analysis are plain stand-ins: the code is printed on the console, and an analysis is derived
 * from the uploaded picture (size and content) and completes ANALYSIS_MILLIS after the upload.
 * Run it alone with: java -cp ... stubs.StubServer [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    static final long ANALYSIS_MILLIS = 1_500;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String[][] SUBJECTS = {{"MATH", "数学"}, {"CHINESE", "语文"}, {"ENGLISH", "英语"},
            {"PHYSICS", "物理"}, {"CHEMISTRY", "化学"}, {"OTHER", "其他"}};
    private static final String[][] REGIONS = {{"11", "", "北京市"}, {"1101", "11", "北京市"}, {"110101", "1101", "东城区"},
            {"110105", "1101", "朝阳区"}, {"31", "", "上海市"}, {"3101", "31", "上海市"}, {"310104", "3101", "徐汇区"},
            {"44", "", "广东省"}, {"4401", "44", "广州市"}, {"440106", "4401", "天河区"}, {"4403", "44", "深圳市"},
            {"440305", "4403", "南山区"}};

    private HttpServer server;
    private int port;
    private final SecureRandom random = new SecureRandom();
    /** The last SMS code sent to each number; public so a test can read what the console shows. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final List<JSONObject> images = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<Long, Long> analysedAt = new HashMap<>();
    private long nextId = 1;

    private StubServer(int port) throws IOException { listen(port); }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static StubServer start(int port) throws IOException { return new StubServer(port); }

    /** The API base URL for BuildConfig's errorbook.api setting. */
    public String url() { return "http://127.0.0.1:" + port + "/api/"; }

    public void stop() { server.stop(0); }

    /** Listens again on the same port after stop(), with the users, sessions and images it had. */
    public void restart() throws IOException { listen(port); }

    /** Ends every session, as when tokens expire on the server. */
    public void expireSessions() { tokens.clear(); }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub backend at " + stub.url());
    }

    private static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                byte[] file = files.get(path.substring(7));
                if (file == null) throw new Failure(404, "NOT_FOUND", "文件不存在");
                send(exchange, 200, "image/jpeg", file);
                return;
            }
            if (!path.startsWith("/api/")) throw new Failure(404, "NOT_FOUND", "接口不存在");
            Object data = route(exchange.getRequestMethod(), path.substring(5), query(exchange), exchange, body);
            send(exchange, 200, "application/json", ("{\"success\":true,\"code\":\"OK\",\"message\":\"\",\"data\":"
                    + (data == null ? "null" : data.toString()) + "}").getBytes(StandardCharsets.UTF_8));
        } catch (Failure failure) {
            fail(exchange, failure.status, failure.code, failure.getMessage());
        } catch (Exception error) {
            fail(exchange, 500, "SERVER_ERROR", String.valueOf(error));
        }
    }

    private Object route(String method, String path, Map<String, String> query, HttpExchange exchange, byte[] body) throws Exception {
        String route = method + " " + path.replaceAll("/\\d+(/|$)", "/{id}$1");
        if (route.equals("POST auth/sms-code")) return smsCode(json(body).optString("mobile"));
        if (route.equals("POST auth/login")) return login(json(body));
        String mobile = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-app-auth")));
        if (mobile == null || !users.containsKey(mobile)) throw new Failure(401, "AUTH_REQUIRED", "登录已过期，请重新登录");
        JSONObject user = users.get(mobile);
        long id = path.matches(".*/\\d+(/.*)?") ? Long.parseLong(path.replaceAll("^[^0-9]*/(\\d+).*$", "$1")) : 0;
        switch (route) {
            case "POST devices": return null;
            case "GET users/me": return user;
            case "PATCH users/me":
                JSONObject fields = json(body);
                for (String key : fields.keySet()) user.put(key, fields.get(key));
                return user;
            case "DELETE users/me":
                users.remove(mobile);
                images.removeIf(image -> image.optString("owner").equals(mobile));
                tokens.values().removeIf(mobile::equals);
                return null;
            case "POST users/me/avatar":
                return user.put("avatarUrl", store(multipart(exchange, body).get("file")));
            case "POST images": return upload(mobile, multipart(exchange, body));
            case "GET images": return new JSONArray(list(mobile, query));
            case "GET images/page": {
                List<JSONObject> all = list(mobile, query);
                int size = Integer.parseInt(query.getOrDefault("pageSize", "20"));
                int from = Math.min(all.size(), (Integer.parseInt(query.getOrDefault("pageNum", "1")) - 1) * size);
                return new JSONObject().put("total", all.size()).put("records", new JSONArray(all.subList(from, Math.min(all.size(), from + size))));
            }
            case "GET images/stats": return stats(mobile, query.get("subject"));
            case "GET images/subjects": {
                JSONArray subjects = new JSONArray();
                for (String[] subject : SUBJECTS) subjects.put(new JSONObject().put("code", subject[0]).put("name", subject[1]));
                return subjects;
            }
            case "GET images/subject-stats": {
                JSONArray counts = new JSONArray();
                for (String[] subject : SUBJECTS) counts.put(new JSONObject().put("subject", subject[0])
                        .put("count", list(mobile, Map.of("subject", subject[0])).size()));
                return counts;
            }
            case "GET images/{id}/analyse": return image(mobile, id);
            case "POST images/{id}/analyse/reanalyze":
                image(mobile, id).put("analyseStatus", "PROCESSING");
                analysedAt.put(id, System.currentTimeMillis() + ANALYSIS_MILLIS);
                return null;
            case "PUT images/{id}/analyse/subject": return image(mobile, id).put("subject", json(body).optString("subject"));
            case "DELETE images/{id}": images.remove(image(mobile, id)); return null;
            case "PUT questions/{id}/correction":
                for (JSONObject image : list(mobile, Map.of())) {
                    JSONArray questions = image.optJSONArray("questions");
                    if (questions != null) for (int index = 0; index < questions.length(); index++)
                        if (questions.getJSONObject(index).optLong("id") == id)
                            return questions.getJSONObject(index).put("userCorrectAnswer", json(body).optString("userCorrectAnswer"));
                }
                throw new Failure(404, "NOT_FOUND", "题目不存在");
            case "GET regions/provinces": return regions("");
            case "GET regions/cities": return regions(query.getOrDefault("provinceCode", "-"));
            case "GET regions/districts": return regions(query.getOrDefault("cityCode", "-"));
            default: throw new Failure(404, "NOT_FOUND", "接口不存在");
        }
    }

    private JSONObject smsCode(String mobile) throws Exception {
        if (!mobile.matches("1\\d{10}")) throw new Failure(400, "INVALID_MOBILE", "手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(mobile, code);
        System.out.println("[stub SMS] code for " + mobile + ": " + code);
        return new JSONObject().put("expiresInSeconds", 300);
    }

    private JSONObject login(JSONObject body) throws Exception {
        String mobile = body.optString("mobile");
        if (!body.optString("code").equals(codes.get(mobile))) throw new Failure(400, "INVALID_CODE", "验证码错误");
        codes.remove(mobile);
        if (!users.containsKey(mobile)) users.put(mobile, new JSONObject().put("id", nextId++).put("mobile", mobile)
                .put("nickname", "").put("signature", "").put("gender", "").put("grade", "").put("region", "").put("avatarUrl", ""));
        JSONObject user = users.get(mobile);
        String token = UUID.randomUUID().toString();
        tokens.put(token, mobile);
        return new JSONObject().put("token", token).put("user", user);
    }

    private JSONObject upload(String mobile, Map<String, byte[]> parts) throws Exception {
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) throw new Failure(400, "FILE_REQUIRED", "请选择图片");
        long id = nextId++;
        JSONObject image = new JSONObject().put("id", id).put("owner", mobile).put("imageUrl", store(file))
                .put("createdAt", LocalDateTime.now().format(STAMP)).put("analyseStatus", "PROCESSING")
                .put("uploadSource", new String(parts.getOrDefault("uploadSource", new byte[0]), StandardCharsets.UTF_8));
        analyse(image, file);
        images.add(0, image);
        analysedAt.put(id, System.currentTimeMillis() + ANALYSIS_MILLIS);
        return image;
    }

    /**
     * The analysis stand-in: a picture that cannot be read fails; a landscape picture counts as an
     * ordinary image; otherwise its brightness picks the subject and whether the answer was right.
     */
    private void analyse(JSONObject image, byte[] file) throws Exception {
        BufferedImage picture;
        try { picture = ImageIO.read(new ByteArrayInputStream(file)); } catch (IOException unreadable) { picture = null; }
        image.put("pendingResult", new JSONObject());
        JSONObject result = image.getJSONObject("pendingResult");
        if (picture == null) {
            result.put("analyseStatus", "FAILED").put("errorMessage", "无法识别图片内容");
            return;
        }
        int width = picture.getWidth(), height = picture.getHeight();
        long sum = 0, samples = 0;
        for (int y = 0; y < height; y += Math.max(1, height / 16))
            for (int x = 0; x < width; x += Math.max(1, width / 16), samples++) {
                int rgb = picture.getRGB(x, y);
                sum += ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);
            }
        int brightness = (int) (sum / 3 / samples);
        String[] subject = SUBJECTS[brightness % (SUBJECTS.length - 1)];
        result.put("analyseStatus", "COMPLETED").put("extractedText", "图片 " + width + "×" + height + "，平均亮度 " + brightness);
        if (width > height) {
            result.put("imageType", "ORDINARY").put("subject", "OTHER").put("analyseSummary", "一张 " + width + "×" + height + " 的横向图片，没有识别到题目。");
            return;
        }
        boolean correct = brightness % 2 == 0;
        result.put("imageType", "QUESTION").put("subject", subject[0])
                .put("analyseSummary", subject[1] + "题目一道，" + (correct ? "回答正确。" : "回答有误。"))
                .put("questions", new JSONArray().put(new JSONObject().put("id", nextId++)
                        .put("questionText", subject[1] + "练习题（" + width + "×" + height + "）").put("userAnswer", "A")
                        .put("correctAnswer", correct ? "A" : "B").put("isCorrect", correct).put("userCorrectAnswer", "")
                        .put("errorReason", correct ? "" : "审题不仔细，应先核对题目条件。")));
    }

    /** Settles analyses whose time has come. */
    private void settle() throws Exception {
        long now = System.currentTimeMillis();
        for (JSONObject image : images) {
            Long due = analysedAt.get(image.getLong("id"));
            if (due == null || due > now || !"PROCESSING".equals(image.optString("analyseStatus"))) continue;
            JSONObject result = image.getJSONObject("pendingResult");
            for (String key : result.keySet()) image.put(key, result.get(key));
        }
    }

    private List<JSONObject> list(String mobile, Map<String, String> query) throws Exception {
        settle();
        List<JSONObject> found = new ArrayList<>();
        String after = query.get("createdAfter"), before = query.get("createdBefore");
        for (JSONObject image : images) {
            String created = image.getString("createdAt");
            if (!image.getString("owner").equals(mobile)
                    || (query.containsKey("subject") && !query.get("subject").equals(image.optString("subject")))
                    || (query.containsKey("analyseStatus") && !query.get("analyseStatus").equals(image.optString("analyseStatus")))
                    || (after != null && created.compareTo(after) < 0) || (before != null && created.compareTo(before) >= 0)) continue;
            found.add(image);
        }
        return found;
    }

    private JSONObject image(String mobile, long id) throws Exception {
        for (JSONObject image : list(mobile, Map.of())) if (image.getLong("id") == id) return image;
        throw new Failure(404, "NOT_FOUND", "图片不存在");
    }

    private JSONObject stats(String mobile, String subject) throws Exception {
        int collected = 0, pending = 0, weekly = 0, today = 0;
        String week = LocalDate.now().minusDays(6).atStartOfDay().format(STAMP), day = LocalDate.now().atStartOfDay().format(STAMP);
        for (JSONObject image : list(mobile, subject == null ? Map.of() : Map.of("subject", subject))) {
            if ("ORDINARY".equals(image.optString("imageType"))) continue;
            collected++;
            if ("PROCESSING".equals(image.optString("analyseStatus"))) pending++;
            if (image.getString("createdAt").compareTo(week) >= 0) weekly++;
            if (image.getString("createdAt").compareTo(day) >= 0) today++;
        }
        return new JSONObject().put("collected", collected).put("pendingAnalysis", pending).put("weeklyNew", weekly).put("todayNew", today);
    }

    private JSONArray regions(String parent) throws Exception {
        JSONArray found = new JSONArray();
        for (String[] region : REGIONS) if (region[1].equals(parent)) found.put(new JSONObject().put("code", region[0]).put("name", region[2]));
        return found;
    }

    /** Keeps the file and returns its path, relative to the server root as ApiClient.image expects. */
    private String store(byte[] file) {
        String name = UUID.randomUUID() + ".jpg";
        files.put(name, file);
        return "files/" + name;
    }

    private static void fail(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, "application/json", ("{\"success\":false,\"code\":" + JSONObject.quote(code)
                + ",\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject json(byte[] body) throws Exception { return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            byte[] content = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int index = from; index <= data.length - pattern.length; index++) {
            for (int offset = 0; offset < pattern.length; offset++) if (data[index + offset] != pattern[offset]) continue outer;
            return index;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
