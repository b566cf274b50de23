/*
 * Wraps HttpURLConnection calls to the backend rooted at BuildConfig.API_BASE_URL. The public
 * methods build a path, query string, JSON body or multipart body and pass it to send, which
 * writes the body, reads the response and unwraps the server's success/data envelope into a
 * JSONObject, a JSONArray or null. Each request gets a fresh X-Request-ID, and only requests to
 * the API origin carry the device and app headers. The token comes from a thread-local session set
 * by inSession, falling back to the shared token set by setToken. Errors surface as Failure, and
 * 401/403 responses are logged and tagged with a request ID.
 */
package com.alnetro.errorbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Header sent with a random UUID on every request and read back from the response when
     * building auth failures.
     */
    private static final String REQUEST_ID = "X-Request-ID";
    /** 服务端拒绝认证的状态码。 */
    private static boolean isAuthFailure(int status) {return status == 401 || status == 403;}
    /**
     * API paths resolve against this URL, and its scheme, host and port define the origin checked
     * by sameOrigin.
     */
    private final URL base;
    /**
     * Random UUID kept in the private "device" preferences so it stays the same across launches;
     * sent only to the API origin.
     */
    private final String deviceId;
    /**
     * Volatile so a value set on one thread is seen by request threads; null means authenticated
     * calls fail in connection before any network I/O.
     */
    private volatile String token;
    /** 当前线程临时使用的请求凭据。 */
    private final ThreadLocal<RequestSession> requestSession = new ThreadLocal<>();

    /**
     * Receives upload percentages from send, capped at 99 so completion is shown only after the
     * response arrives.
     */
    interface Progress { void update(int percent); } // 百分比

    /**
     * A malformed base URL is a build error, so it is rethrown unchecked.
     */
    ApiClient(Context context) {
        try { base = new URL(BuildConfig.API_BASE_URL); }
        catch (IOException exception) { throw new IllegalStateException(exception); }
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        // On first use an ID is generated and stored with apply(); the in-memory value is used
        // immediately without waiting for the write.
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        deviceId = id;
    }

    void setToken(String value) {token = value;}
    String token() {return token;}
    /**
     * A session set with a null value hides the shared token, so authenticated calls inside it
     * fail with a local 401.
     */
    String requestToken() {
        RequestSession session = requestSession.get();
        return session == null ? token : session.token();
    }
    <T> T inSession(String value, Callable<T> operation) throws Exception {
        RequestSession previous = requestSession.get();
        requestSession.set(new RequestSession(value));
        try {return operation.call();}
        finally {
            if (previous == null) requestSession.remove();
            else requestSession.set(previous);
        }
    }

    /**
     * The two auth endpoints pass authenticated=false, so they skip the token check and send no
     * x-app-auth header.
     */
    JSONObject sms(String mobile) throws Exception {return object("POST", "auth/sms-code", fields("mobile", mobile), false);}
    JSONObject login(String mobile, String code) throws Exception {return object("POST", "auth/login", fields("mobile", mobile, "code", code), false);}
    JSONArray images(String subject, String analyseStatus, String createdAfter, String createdBefore) throws Exception {return array(query("images", "subject", subject, "analyseStatus", analyseStatus, "createdAfter", createdAfter, "createdBefore", createdBefore));}
    /**
     * Uses a default page size of 20.
     */
    JSONObject page(int page, String subject, String analyseStatus, String createdAfter, String createdBefore) throws Exception {return page(page, 20, subject, analyseStatus, createdAfter, createdBefore);}

    JSONObject page(int page, int pageSize, String subject, String analyseStatus, String createdAfter, String createdBefore) throws Exception {
         // query drops null or empty filters, so only pageNum and pageSize are always present.
         return object("GET", query("images/page", "pageNum", String.valueOf(page), "pageSize", String.valueOf(pageSize), "subject", subject, "analyseStatus", analyseStatus, "createdAfter", createdAfter, "createdBefore", createdBefore), null, true);
     }
    JSONObject stats(String subject) throws Exception {return object("GET", query("images/stats", "subject", subject), null, true);}
    JSONArray subjects() throws Exception {return array("images/subjects");}
    JSONArray subjectStats() throws Exception {return array("images/subject-stats");}
    JSONArray provinces() throws Exception {return array("regions/provinces");}
    JSONArray cities(String provinceCode) throws Exception {return array(query("regions/cities", "provinceCode", provinceCode));}
    JSONArray districts(String cityCode) throws Exception {return array(query("regions/districts", "cityCode", cityCode));}
    JSONObject user() throws Exception {return object("GET", "users/me", null, true);}
    JSONObject profile(String key, String value) throws Exception {return object("PATCH", "users/me", fields(key, value), true);}
    JSONObject analysis(long id) throws Exception {return object("GET", "images/" + id + "/analyse", null, true);}
    /**
     * These calls discard the returned data and only rely on send throwing for a non-success
     * response.
     */
    void reanalyze(long id) throws Exception {call("POST", "images/" + id + "/analyse/reanalyze", null, true);}
    void deleteImage(long id) throws Exception {call("DELETE", "images/" + id, null, true);}
    void deleteAccount() throws Exception {call("DELETE", "users/me", null, true);}
    void reportDevice() throws Exception {call("POST", "devices", null, true);}
    void subject(long id, String subject) throws Exception {call("PUT", "images/" + id + "/analyse/subject", fields("subject", subject), true);}
    void correct(long id, String answer) throws Exception {call("PUT", "questions/" + id + "/correction", fields("userCorrectAnswer", answer), true);}
    JSONObject upload(byte[] bytes, String name, String uploadSource, Progress progress) throws Exception {return multipart("images", bytes, name, uploadSource, progress);}
    JSONObject avatar(byte[] bytes) throws Exception {return multipart("users/me/avatar", bytes, "avatar.jpg", null, null);}

    /**
     * Relative paths resolve one directory above the base URL: with a base ending in /api/,
     * "files/a.jpg" becomes /files/a.jpg on the same host, while an absolute URL keeps its own
     * host and is fetched without the token.
     */
    byte[] image(String path) throws IOException {
        if (path.isEmpty()) throw new IOException("图片地址无效");
        URL url = new URL(new URL(base, "../"), path);
        boolean authenticated = sameOrigin(url);
        HttpURLConnection connection = connection(url, "GET", authenticated, 30_000);
        String requestId = addRequestId(connection);
        try {
            int status = connection.getResponseCode();
            // Reads the error body under the 8 MiB cap only to build the Failure;
            // try-with-resources still closes the stream when the throw leaves the block.
            if (isAuthFailure(status)) {
                try (InputStream failureStream = connection.getErrorStream()) {
                    byte[] failureBody = failureStream == null ? new byte[0] : read(failureStream, 8 * 1024 * 1024);
                    throw authFailure(connection, requestId, status, failureBody, authenticated);
                }
            }
            // Any status other than 200, including other 2xx codes, fails without reading the
            // body.
            if (status != 200) throw new Failure(status, "", "图片加载失败");
            // Images are capped at 35 MiB; a larger body makes read throw.
            try (InputStream stream = connection.getInputStream()) { return read(stream, 35 * 1024 * 1024); }
        }
        finally {connection.disconnect();}
    }

    private boolean sameOrigin(URL url) {
        int candidatePort = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        int apiPort = base.getPort() < 0 ? base.getDefaultPort() : base.getPort();
        return url.getProtocol().equals(base.getProtocol())
                && url.getHost().equalsIgnoreCase(base.getHost())
                && candidatePort == apiPort;
    }

    /**
     * Null data, from a 204 or an absent or null "data", is rejected like any non-array value.
     */
    private JSONArray array(String path) throws Exception {
        Object value = call("GET", path, null, true);
        if (!(value instanceof JSONArray result)) throw invalidPayload();
        return result;
    }

    private JSONObject object(String method, String path, JSONObject body, boolean authenticated) throws Exception {
        return requireObject(call(method, path, body, authenticated));
    }

    /**
     * Shared by object and multipart; invalidPayload always reports status 200, whatever the
     * actual 2xx code was.
     */
    private static JSONObject requireObject(Object value) throws Failure {
        if (!(value instanceof JSONObject result)) throw invalidPayload();
        return result;
    }

    private static Failure invalidPayload() {return new Failure(200, "", "服务响应异常");}

    /**
     * The JSON body is UTF-8 encoded; the Content-Type is application/json even when no body is
     * sent.
     */
    private Object call(String method, String path, JSONObject body, boolean authenticated) throws Exception {
        return send(method, path, authenticated, "application/json", body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Builds the whole body in memory: an optional uploadSource text part, then the file part
     * always labelled image/jpeg, then the closing boundary. A random boundary makes it unlikely
     * that the file bytes contain it.
     */
    private JSONObject multipart(String path, byte[] file, String name, String uploadSource, Progress progress) throws Exception {
        String boundary = "Boundary-" + UUID.randomUUID();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (uploadSource != null) {
            write(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadSource\"\r\n\r\n" + uploadSource + "\r\n");
        }
        write(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
        output.write(file);
        write(output, "\r\n--" + boundary + "--\r\n");
        return requireObject(send("POST", path, true, "multipart/form-data; boundary=" + boundary, output.toByteArray(), progress));
    }

    private Object send(String method, String path, boolean authenticated, String contentType, byte[] body, Progress progress) throws Exception {
        // Multipart uploads get 90 s connect and read timeouts; other calls get 20 s.
        HttpURLConnection connection = connection(new URL(base, path), method, authenticated, contentType.startsWith("multipart/") ? 90_000 : 20_000);
        String requestId = addRequestId(connection);
        try {
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", "application/json");
            // POST always sends a body, empty if none is given, so it carries Content-Length 0;
            // other methods without a body send nothing.
            if (body != null || method.equals("POST")) {
                if (body == null) body = new byte[0];
                connection.setDoOutput(true);
                // Fixed-length streaming sends chunks as they are written instead of buffering,
                // which lets progress follow the real transfer.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    int sent = 0;
                    // Writes 16 KiB chunks and checks for interruption between chunks to stop a
                    // cancelled upload. For 40,000 bytes progress goes 40, 81, then 100 clamped to
                    // 99; the long cast keeps sent * 100 from overflowing past about 21 MB.
                    while (sent < body.length) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        int count = Math.min(16_384, body.length - sent);
                        stream.write(body, sent, count); sent += count;
                        if (progress != null) progress.update(Math.min(99, (int) ((long) sent * 100 / body.length)));
                    }
                }
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            byte[] response;
            // getErrorStream can return null, which yields an empty body; both paths share the 8
            // MiB cap.
            try (InputStream stream = success ? connection.getInputStream() : connection.getErrorStream()) {
                response = stream == null ? new byte[0] : read(stream, 8 * 1024 * 1024);
            }
            // Checked before the 204 and JSON handling so every 401/403 goes through authFailure,
            // whatever its body.
            if (isAuthFailure(status)) throw authFailure(connection, requestId, status, response, authenticated);
            // Null reaches callers as "no data"; array and requireObject treat it as an invalid
            // payload.
            if (status == 204) return null;
            JSONObject json;
            // A non-JSON body gets a generic message on 2xx and a status-code message otherwise.
            try {json = new JSONObject(new String(response, StandardCharsets.UTF_8));}
            catch (JSONException error) {
                throw new Failure(status, "", success ? "服务响应异常" : "请求失败，状态码 " + status);
            }
            // Both an HTTP 2xx and "success": true are required; otherwise the server's code and
            // message are used, with a default message when the message is missing.
            if (!success || !json.optBoolean("success"))
                throw new Failure(status, value(json, "code"), json.optString("message", "请求失败"));
            // org.json isNull is also true for an absent key, so a missing "data" returns null.
            return json.isNull("data") ? null : json.get("data");
        }
        finally {connection.disconnect();}
    }

    private static String addRequestId(HttpURLConnection connection) {
        String requestId = UUID.randomUUID().toString();
        connection.setRequestProperty(REQUEST_ID, requestId);
        return requestId;
    }

    /**
     * Code and message are taken only from a JSON body whose "success" is false; a missing
     * "success" or a non-JSON body leaves both empty. The server's request ID is kept only if it
     * parses as a UUID, otherwise the client's ID is shown. The log records whether a token was
     * sent, but not the token.
     */
    private static Failure authFailure(HttpURLConnection connection, String sentRequestId, int status, byte[] response, boolean authenticated) {
        String code = "";
        String message = "";
        try {
            JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));
            if (!json.getBoolean("success")) {
                code = value(json, "code");
                message = value(json, "message");
            }
        } catch (JSONException ignored) {}
        String serverRequestId = connection.getHeaderField(REQUEST_ID);
        try {
            if (serverRequestId != null) serverRequestId = UUID.fromString(serverRequestId).toString();
        } catch (IllegalArgumentException ignored) {serverRequestId = null;}
        Log.w("ErrorBook.Api", "API auth rejected: method=" + connection.getRequestMethod()
                + " path=" + connection.getURL().getPath() + " status=" + status + " code=" + code
                + " clientRequestId=" + sentRequestId + " serverRequestId=" + serverRequestId
                + " host=" + connection.getURL().getHost() + " authHeaderPresent=" + authenticated
                + " contentType=" + connection.getContentType()
                + " bodyBytes=" + response.length);
        // Shows the server message or a status fallback, then the request ID, preferring the
        // server's. authenticated is passed so sessionExpired can tell token rejections apart.
        String detail = message.isEmpty() ? "请求失败，状态码 " + status : message;
        return new Failure(status, code, detail + "\nID: " + (serverRequestId == null ? sentRequestId : serverRequestId), authenticated);
    }

    /**
     * HTTPS is accepted for any host, but plain HTTP only for the API origin; other schemes are
     * rejected before connecting.
     */
    private HttpURLConnection connection(URL url, String method, boolean authenticated, int timeout) throws IOException {
        String authHeader = requestToken();
        if (!"https".equals(url.getProtocol()) && !("http".equals(url.getProtocol()) && sameOrigin(url)))
            throw new IOException("请求地址无效");
        // This local 401 has an empty code, so sessionExpired is false for it.
        if (authenticated && authHeader == null) throw new Failure(401, "", "登录状态已失效");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx is handled as a non-success status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout);
        connection.setRequestMethod(method);
        if (authenticated) connection.setRequestProperty("x-app-auth", authHeader);
        // Device and app metadata go only to the API origin, not to other hosts such as external
        // image URLs.
        if (sameOrigin(url)) {
            connection.setRequestProperty("x-app-device-id", deviceId);
            connection.setRequestProperty("x-app-platform", "android");
            connection.setRequestProperty("x-app-system-version", "Android " + Build.VERSION.RELEASE);
            connection.setRequestProperty("x-app-app-version", BuildConfig.VERSION_NAME);
            connection.setRequestProperty("x-app-app-build", String.valueOf(BuildConfig.VERSION_CODE));
            connection.setRequestProperty("x-app-device-model", Build.MODEL);
            connection.setRequestProperty("x-app-device-manufacturer", Build.MANUFACTURER);
            connection.setRequestProperty("x-app-channel", "android");
            connection.setRequestProperty("x-app-locale", "zh-CN");
            connection.setRequestProperty("x-app-time-zone", TimeZone.getDefault().getID());
            connection.setRequestProperty("Accept-Language", "zh-CN");
        }
        return connection;
    }

    /**
     * Arguments are key/value pairs; a pair with a null or empty value is skipped, so
     * query("images/stats", "subject", null) gives "images/stats". Uri.Builder encodes the values.
     */
    private static String query(String path, String... values) {
        Uri.Builder builder = new Uri.Builder().path(path);
        for (int index = 0; index < values.length; index += 2) if (values[index + 1] != null && !values[index + 1].isEmpty()) builder.appendQueryParameter(values[index], values[index + 1]);
        return builder.build().toString();
    }
    /**
     * Arguments are key/value pairs; org.json omits a key whose value is null.
     */
    private static JSONObject fields(String... values) throws JSONException {
        JSONObject json = new JSONObject();
        for (int index = 0; index < values.length; index += 2) json.put(values[index], values[index + 1]);
        return json;
    }
    private static void write(ByteArrayOutputStream output, String value) throws IOException {output.write(value.getBytes(StandardCharsets.UTF_8));}
    /**
     * The limit is checked before each chunk is appended, so the buffer never exceeds it: with
     * limit 20,000, a second 16 KiB read throws.
     */
    static byte[] read(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[16_384];
        for (int count; (count = stream.read(buffer)) != -1;) {if (output.size() + count > limit) throw new IOException("文件过大"); output.write(buffer, 0, count);}
        return output.toByteArray();
    }
    /**
     * Missing keys and JSON null become ""; optString turns numbers into text.
     */
    static String value(JSONObject json, String key) {return json == null || json.isNull(key) ? "" : json.optString(key);}

    /**
     * Holds the per-thread token; the token may be null.
     */
    private record RequestSession(String token) {}

    /**
     * Extends IOException so the callers' I/O error handling also catches API failures.
     */
    static final class Failure extends IOException {
        final int status; final String code; final boolean authenticatedRequest;
        Failure(int status, String code, String message) {this(status, code, message, false);}
        Failure(int status, String code, String message, boolean authenticatedRequest) {super(message); this.status = status; this.code = code; this.authenticatedRequest = authenticatedRequest;}
        /**
         * True only for a 401 with code AUTH_REQUIRED on a request that sent a token; a 403 or the
         * local missing-token 401 does not count.
         */
        boolean sessionExpired() {return authenticatedRequest && status == 401 && "AUTH_REQUIRED".equals(code);}
    }
}
