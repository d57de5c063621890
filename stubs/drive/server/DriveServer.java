/*
 * Replacement for the cloud drive server (not part of the app): answers the drive SDK's requests
 * on 127.0.0.1 from state it keeps in a data folder. Start it with
 * DriveServer.start(port, dataDir) in a test, or with main(port, dataDir) as a program.
 */
package drive.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drive server. Drive API requests live under /v1/user/{uid}/ and need a Cookie with a
 * serviceToken (else HTTP 401); they are answered with HTTP 200 and the envelope
 * {"code":0,"data":{...}} or {"code":N,"description","reason","retriable","retryAfter","data":{}}.
 * Block upload (/kss/upload/), download (/kss/download/) and thumbnails (/thumb/) go to absolute
 * URLs the API answers hand out, built from the request's Host header, and need no cookie.
 */
public class DriveServer implements HttpHandler {
    private static final String LOG_TAG = "DriveServer";
    private static final Logger sLogger = Logger.getLogger(LOG_TAG);

    public static final int DEFAULT_PAGE_SIZE = 100;

    private static final String API_PREFIX = "/v1/user/";
    private static final String UPLOAD_PREFIX = "/kss/upload/";
    private static final String DOWNLOAD_PREFIX = "/kss/download/";
    private static final String THUMB_PREFIX = "/thumb/";

    private static final int BUSY_CODE = 503;
    private static final int INVALID_USER_ID = 20003;

    private final HttpServer mHttpServer;
    private final ExecutorService mExecutor;
    private final DriveStore mStore;
    /**
     * Seconds sent as retryAfter while busy, or -1 when not busy.
     */
    private volatile int mBusyRetryAfter = -1;
    private volatile int mPageSize = DEFAULT_PAGE_SIZE;

    private DriveServer(HttpServer httpServer, ExecutorService executor, DriveStore store) {
        mHttpServer = httpServer;
        mExecutor = executor;
        mStore = store;
    }

    /**
     * Starts a server on 127.0.0.1 that keeps its state in dataDir (made if missing, read if it
     * holds an earlier server's state).
     *
     * @param port the port, or 0 for any free one
     */
    public static DriveServer start(int port, File dataDir) throws IOException {
        DriveStore store = new DriveStore(dataDir);
        HttpServer httpServer = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        DriveServer server = new DriveServer(httpServer, executor, store);
        httpServer.createContext("/", server);
        httpServer.setExecutor(executor);
        httpServer.start();
        sLogger.info("listening on " + server.getBaseUrl() + ", data in " + dataDir);
        return server;
    }

    public int getPort() {
        return mHttpServer.getAddress().getPort();
    }

    /**
     * The value for the "midrive.server" system property, e.g. "http://127.0.0.1:8080".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Until clearBusy, every drive API request is answered with retriable code 503 and this
     * retryAfter.
     */
    public void setBusy(int retryAfterSeconds) {
        mBusyRetryAfter = retryAfterSeconds;
    }

    public void clearBusy() {
        mBusyRetryAfter = -1;
    }

    /**
     * Page size of children and trash listings, and of changes when no limit is asked for.
     */
    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    /**
     * Arguments: port dataFolder.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: DriveServer <port> <dataFolder>");
            System.exit(2);
        }
        DriveServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("DriveServer listening on " + server.getBaseUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        try {
            if (path.startsWith(API_PREFIX)) {
                handleApi(exchange, path.substring(API_PREFIX.length()));
            } else if (path.startsWith(UPLOAD_PREFIX) && isMethod(exchange, "POST")) {
                handleBlockUpload(exchange, path.substring(UPLOAD_PREFIX.length()));
            } else if (path.startsWith(DOWNLOAD_PREFIX) && isMethod(exchange, "GET")) {
                handleDownload(exchange, path.substring(DOWNLOAD_PREFIX.length()), false);
            } else if (path.startsWith(THUMB_PREFIX) && isMethod(exchange, "GET")) {
                handleDownload(exchange, path.substring(THUMB_PREFIX.length()), true);
            } else {
                sendJson(exchange, 404, errorAnswer(404, "no such request", "not found", false, 0));
            }
        } catch (Exception e) {
            sLogger.log(Level.WARNING, exchange.getRequestMethod() + " " + path + " failed", e);
            try {
                sendJson(exchange, 500, errorAnswer(500, e.toString(), "server error", true, 0));
            } catch (Exception ignored) {
                // the answer was already started
            }
        } finally {
            exchange.close();
        }
    }

    // ----------------------------------------------------------------------------------------
    // drive API

    private void handleApi(HttpExchange exchange, String rest) throws IOException, JSONException {
        if (!hasServiceToken(exchange)) {
            sendJson(exchange, 401, errorAnswer(401, "no serviceToken cookie", "unauthorized",
                    false, 0));
            return;
        }
        int busy = mBusyRetryAfter;
        if (busy >= 0) {
            sendJson(exchange, 200, errorAnswer(BUSY_CODE, "server busy", "busy", true, busy));
            return;
        }
        String[] segments = rest.split("/");
        long uid;
        try {
            uid = Long.parseLong(segments[0]);
        } catch (NumberFormatException e) {
            sendJson(exchange, 200, errorAnswer(INVALID_USER_ID, "invalid user id " + segments[0],
                    "invalid user id", false, 0));
            return;
        }
        Map<String, String> params = readParams(exchange);
        JSONObject content;
        try {
            content = params.containsKey("content") ? new JSONObject(params.get("content"))
                    : new JSONObject();
        } catch (JSONException e) {
            sendJson(exchange, 200, errorAnswer(DriveStore.INVALID_PARAMETER,
                    "content is not a JSON object", "invalid parameter", false, 0));
            return;
        }

        JSONObject data;
        try {
            data = route(exchange.getRequestMethod(), segments, uid, params, content,
                    getUrlBase(exchange));
        } catch (DriveStore.StoreException e) {
            sLogger.info(exchange.getRequestMethod() + " " + rest + ": " + e.code + " "
                    + e.getMessage());
            sendJson(exchange, 200, errorAnswer(e.code, e.getMessage(), e.reason, false, 0));
            return;
        }
        if (data == null) {
            sendJson(exchange, 404, errorAnswer(404, "no such request", "not found", false, 0));
            return;
        }
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("data", data);
        sendJson(exchange, 200, answer);
    }

    /**
     * @return the data object of the answer, or null for an unknown request
     */
    private JSONObject route(String method, String[] segments, long uid, Map<String, String> params,
            JSONObject content, String urlBase)
            throws DriveStore.StoreException, JSONException, IOException {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        int count = segments.length - 1;
        String kind = count > 0 ? segments[1] : "";
        String id = count > 1 ? segments[2] : null;
        String action = count > 2 ? segments[3] : null;
        String revision = count > 3 ? segments[4] : null;
        if (count > 4) {
            return null;
        }

        if (kind.equals("folders")) {
            if (count == 1 && post) {
                return mStore.createFolder(uid, content.optString("parentId", null),
                        content.optString("name", null));
            } else if (count == 2 && get) {
                return mStore.getFolderMetadata(uid, id);
            } else if (count == 3 && post && action.equals("rename")) {
                return mStore.renameFolder(uid, id, content.optString("name", null));
            } else if (count == 3 && post && action.equals("delete")) {
                return mStore.delete(uid, id, DriveStore.TYPE_FOLDER, false);
            } else if (count == 3 && get && action.equals("children")) {
                return mStore.getChildren(uid, id, params.get("cursor"), getLimit(params));
            }
        } else if (kind.equals("files")) {
            if (count == 1 && post) {
                String parentId = params.containsKey("parentId") ? params.get("parentId")
                        : content.optString("parentId", null);
                return mStore.commitFile(uid, parentId, content.optString("name", null),
                        content.optJSONObject("storage"));
            } else if (count == 2 && post && id.equals("create")) {
                JSONObject storage = content.optJSONObject("storage");
                if (storage == null) {
                    throw new DriveStore.StoreException(DriveStore.INVALID_PARAMETER,
                            "no storage", "invalid parameter");
                }
                return mStore.requestUpload(uid, storage, urlBase);
            } else if (count == 2 && get) {
                return mStore.getFileMetadata(uid, id, urlBase);
            } else if (count == 3 && post && action.equals("set_meta")) {
                return mStore.setFileMeta(uid, id, content.optString("name", null),
                        content.optString("parentId", null));
            } else if (count == 3 && post && action.equals("copy")) {
                return mStore.copyFile(uid, id, content.optString("name", null),
                        content.optString("parentId", null));
            } else if (count == 3 && post && action.equals("delete")) {
                return mStore.delete(uid, id, DriveStore.TYPE_FILE,
                        content.optBoolean("permanent"));
            } else if (count == 3 && post && action.equals("set_content")) {
                return mStore.setContent(uid, id, content.optJSONObject("storage"));
            } else if (count == 3 && get && action.equals("revisions")) {
                return mStore.listRevisions(uid, id);
            } else if (count == 4 && post && action.equals("revisions")) {
                return mStore.restoreRevision(uid, id, revision);
            }
        } else if (kind.equals("changes")) {
            if (count == 1 && get) {
                return mStore.getChanges(uid, params.get("syncToken"), getLimit(params));
            }
        } else if (kind.equals("thumbnails")) {
            if (count == 2 && post && id.equals("get")) {
                JSONArray fileIds = content.optJSONArray("fileIds");
                return mStore.getThumbnails(uid, fileIds == null ? new JSONArray() : fileIds,
                        urlBase);
            }
        } else if (kind.equals("trash")) {
            if (count == 1 && get) {
                return mStore.getTrash(uid, params.get("cursor"), getLimit(params));
            } else if (count == 2 && post && id.equals("purge")) {
                return mStore.purgeTrash(uid);
            } else if (count == 3 && post && action.equals("purge")) {
                return mStore.purgeTrashItem(uid, id);
            } else if (count == 3 && post && action.equals("restore")) {
                return mStore.restoreTrashItem(uid, id);
            }
        } else if (kind.equals("quota")) {
            if (count == 1 && get) {
                return mStore.getQuota(uid);
            }
        } else if (kind.equals("vip")) {
            if (count == 1 && get) {
                JSONObject data = new JSONObject();
                data.put("vipName", DriveStore.VIP_NAME);
                return data;
            }
        } else if (kind.equals("migrate")) {
            if (count == 2 && ((get && id.equals("query")) || (post && id.equals("confirm")))) {
                JSONObject data = new JSONObject();
                data.put("statusCode", DriveStore.MIGRATE_STATUS);
                return data;
            }
        }
        return null;
    }

    /**
     * The "limit" parameter when it is a positive number, else the page size.
     */
    private int getLimit(Map<String, String> params) {
        try {
            int limit = Integer.parseInt(params.get("limit"));
            if (limit > 0) {
                return limit;
            }
        } catch (NumberFormatException e) {
            // no usable limit asked for
        }
        return mPageSize;
    }

    private static boolean hasServiceToken(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return false;
        }
        for (String cookie : cookies) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("serviceToken") && !pair[1].isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Query parameters, then form parameters of the body; a JSON body is taken as "content".
     */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readBody(exchange);
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/json")) {
                params.put("content", text);
            } else {
                parseForm(text, params);
            }
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String part : form.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            String[] pair = part.split("=", 2);
            params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
    }

    /**
     * "http://" and the Host the request was sent to, for the URLs handed out.
     */
    private String getUrlBase(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host);
    }

    private static JSONObject errorAnswer(int code, String description, String reason,
            boolean retriable, int retryAfter) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("description", description);
        answer.put("reason", reason);
        answer.put("retriable", retriable);
        answer.put("retryAfter", retryAfter);
        answer.put("data", new JSONObject());
        return answer;
    }

    // ----------------------------------------------------------------------------------------
    // blocks, downloads and thumbnails

    /**
     * POST /kss/upload/{uploadId}/{index} with the block's bytes.
     */
    private void handleBlockUpload(HttpExchange exchange, String rest)
            throws IOException, JSONException {
        String[] parts = rest.split("/");
        JSONObject answer = null;
        if (parts.length == 2) {
            try {
                answer = mStore.putBlock(parts[0], Integer.parseInt(parts[1]), readBody(exchange));
            } catch (NumberFormatException e) {
                answer = null;
            }
        }
        if (answer == null) {
            answer = new JSONObject();
            answer.put("stat", "ERROR");
            answer.put("message", "no such upload block: " + rest);
            sendJson(exchange, 404, answer);
        } else {
            sendJson(exchange, 200, answer);
        }
    }

    /**
     * GET of a live file's content, with "Range: bytes=N-" or "bytes=N-M" answered as 206.
     * A thumbnail is the content of an image file.
     */
    private void handleDownload(HttpExchange exchange, String fileId, boolean thumbnail)
            throws IOException, JSONException {
        DriveStore.Item file = mStore.getLiveFile(fileId);
        File content = file == null ? null : mStore.contentFile(file.sha1);
        if (content == null || !content.isFile() || (thumbnail && !DriveStore.isImage(file.name))) {
            sendJson(exchange, 404, errorAnswer(DriveStore.RESOURCE_NOT_FOUND,
                    "no such file: " + fileId, "not found", false, 0));
            return;
        }
        long length = content.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only bytes=N- and bytes=N-M are read here. A suffix range such as bytes=-500 fails to
        // parse, so the whole file is sent as 206, where RFC 7233 means the last 500 bytes. A
        // range such as bytes=5-3 gets 416 here, where that RFC ignores a range whose end comes
        // before its start and sends the file as 200.
        if (!thumbnail && length > 0 && range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            try {
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length == 2 && !bounds[1].trim().isEmpty()) {
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
            } catch (NumberFormatException e) {
                start = 0;
                end = length - 1;
            }
            if (start < 0 || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + end + "/" + length);
        }

        String contentType = file.mimeType;
        if (thumbnail && (contentType == null || !contentType.startsWith("image/"))) {
            contentType = URLConnection.guessContentTypeFromName(file.name);
        }
        exchange.getResponseHeaders().set("Content-Type",
                contentType == null ? "application/octet-stream" : contentType);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = Math.max(0, end - start + 1);
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0) {
            return;
        }
        RandomAccessFile in = new RandomAccessFile(content, "r");
        OutputStream out = exchange.getResponseBody();
        try {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = count;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            in.close();
            out.close();
        }
    }

    // ----------------------------------------------------------------------------------------
    // plumbing

    private static boolean isMethod(HttpExchange exchange, String method) {
        return method.equals(exchange.getRequestMethod());
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json)
            throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
