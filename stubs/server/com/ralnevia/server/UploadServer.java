// Stand-in for the app's backend, upload part: takes the files the Qiniu SDK (form and resumable uploads) and the Tencent upload stand-in send, keeps them by key in memory and serves them back by GET.
package com.ralnevia.server;

import com.ralnevia.android.Remark;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on the upload port of the settings. Two kinds of upload arrive there:
 * - the Qiniu SDK's form upload: a multipart POST with the fields token, key, crc32 (optional) and
 *   file; the token is one this server signed (access key, HMAC-SHA1 of the encoded policy, and the
 *   URL-safe Base64 policy {"scope", "deadline"}, the form UpToken.parse reads);
 * - the Qiniu SDK's resumable upload of a file over its put threshold, with "UpToken token" in
 *   Authorization: POST /mkblk/blockSize opens a block with its first chunk, /bput/ctx/offset adds
 *   the next chunk at its offset (each answered with the block's ctx, the chunk's crc32 and the
 *   block's offset), and /mkfile/fileSize/key/base64Key joins the blocks whose contexts the body
 *   lists, comma-separated, into the file;
 * - the Tencent upload stand-in: POST /appId/bucket/fileId with the sign in Authorization and the
 *   raw bytes as body.
 * The file is kept under its key (the Tencent path's "appId/bucket/fileId"), and GET /key serves it.
 * A Qiniu-style processing suffix ("key!1080webp") is cut off when the whole name is unknown.
 * <p>
 * It speaks plain HTTP/1.1 on a socket, one request per connection, because the Qiniu SDK reads
 * its response header "X-Reqid" by exact name and JDK's HttpServer rewrites header names to
 * "X-reqid"; without that header the SDK takes the answer for a failure.
 */
public class UploadServer {
    private static final String ACCESS_KEY = "remark-standin";
    private static final Pattern FIELD_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

    private final byte[] secret = new byte[20];
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** blocks of resumable uploads being sent, by context */
    private final Map<String, ByteArrayOutputStream> blocks = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket socket;
    private ExecutorService executor;

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public UploadServer() {
        new SecureRandom().nextBytes(secret);
    }

    /** The URL at which a stored key is served. */
    public static String urlFor(String key) {
        return Remark.getInstance().getUploadHost() + "/" + key;
    }

    public void start() throws IOException {
        final ServerSocket listening = new ServerSocket();
        listening.setReuseAddress(true);
        listening.bind(new InetSocketAddress(Remark.HOST, Remark.UPLOAD_PORT));
        socket = listening;
        executor = Executors.newCachedThreadPool(BackendServer.DAEMON);
        executor.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket connection = listening.accept();
                    executor.execute(() -> serve(connection));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            executor.shutdownNow();
            socket = null;
        }
    }

    /** An upload token for the bucket (the scope), good until the deadline in unix seconds. */
    public String token(String scope, long deadline) {
        String policy;
        try {
            policy = new JSONObject().put("scope", scope).put("deadline", deadline).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String encoded = base64(policy.getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + base64(hmac(encoded)) + ":" + encoded;
    }

    /** The bucket a valid, unexpired token of this server grants, else null. */
    String scopeOf(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !ACCESS_KEY.equals(parts[0])
                || !MessageDigest.isEqual(base64(hmac(parts[2])).getBytes(StandardCharsets.UTF_8),
                parts[1].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        try {
            JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]),
                    StandardCharsets.UTF_8));
            if (policy.getLong("deadline") < System.currentTimeMillis() / 1000) {
                return null;
            }
            return policy.getString("scope").split(":")[0];
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private void serve(Socket connection) {
        try (Socket open = connection;
             InputStream in = new BufferedInputStream(open.getInputStream());
             OutputStream out = open.getOutputStream()) {
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        header.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = body(in, headers);
            Reply reply = handle(request[0], URI.create(request[1]).getPath(), headers, body);
            String head = "HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: " + reply.type + "\r\n"
                    + "Content-Length: " + reply.body.length + "\r\n"
                    + "X-Reqid: " + Long.toHexString(System.nanoTime()) + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(request[0])) {
                out.write(reply.body);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken request or a client that went away: the connection is closed
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                body.write(in.readNBytes(size));
                line(in);
            }
            while (!line(in).isEmpty()) {
                // trailers
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    private Reply handle(String method, String path, Map<String, String> headers, byte[] body) {
        path = path.isEmpty() ? "" : path.substring(1);
        if ("GET".equals(method) || "HEAD".equals(method)) {
            byte[] file = files.get(path);
            if (file == null && path.contains("!")) {
                // The stored bytes are served unchanged for a styled name, so "key!1080webp"
                // returns the original file. Qiniu would apply the style's processing, such as
                // scaling or converting to WebP.
                file = files.get(path.substring(0, path.indexOf('!')));
            }
            return file == null ? new Reply(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8))
                    : new Reply(200, mimeType(file), file);
        }
        String type = headers.get("content-type");
        if (type != null && type.startsWith("multipart/form-data")) {
            return formUpload(body, type.substring(type.indexOf("boundary=") + 9));
        }
        String[] segments = path.split("/");
        if (segments[0].equals("mkblk") || segments[0].equals("bput") || segments[0].equals("mkfile")) {
            return resumable(segments, headers.get("authorization"), body);
        }
        String scope = scopeOf(headers.get("authorization"));
        if (segments.length != 3 || scope == null || !scope.equals(segments[1])) {
            return new Reply(401, "text/plain", "bad sign".getBytes(StandardCharsets.UTF_8));
        }
        files.put(path, body);
        return new Reply(200, "application/json", json("url", urlFor(path)));
    }

    private Reply formUpload(byte[] body, String boundary) {
        Map<String, byte[]> fields = multipart(body, boundary);
        byte[] file = fields.get("file");
        String token = text(fields.get("token"));
        if (file == null || token == null) {
            return new Reply(400, "application/json", json("error", "file or token missing"));
        }
        if (scopeOf(token) == null) {
            return new Reply(401, "application/json", json("error", "bad token"));
        }
        String crc = text(fields.get("crc32"));
        if (crc != null) {
            CRC32 crc32 = new CRC32();
            crc32.update(file);
            if (!crc.equals(String.valueOf(crc32.getValue()))) {
                return new Reply(406, "application/json", json("error", "crc32 not match"));
            }
        }
        String hash = base64(sha1(file));
        String key = fields.containsKey("key") ? text(fields.get("key")) : hash;
        files.put(key, file);
        try {
            return new Reply(200, "application/json", new JSONObject().put("hash", hash).put("key", key)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply resumable(String[] segments, String authorization, byte[] body) {
        String token = authorization != null && authorization.startsWith("UpToken ") ? authorization.substring(8) : null;
        if (scopeOf(token) == null) {
            return new Reply(401, "application/json", json("error", "bad token"));
        }
        try {
            if (segments[0].equals("mkblk")) {
                byte[] context = new byte[12];
                random.nextBytes(context);
                String ctx = base64(context);
                blocks.put(ctx, new ByteArrayOutputStream(Integer.parseInt(segments[1])));
                return chunk(ctx, body);
            } else if (segments[0].equals("bput")) {
                ByteArrayOutputStream block = blocks.get(segments[1]);
                if (block == null || block.size() != Integer.parseInt(segments[2])) {
                    return new Reply(400, "application/json", json("error", "unknown block or offset"));
                }
                return chunk(segments[1], body);
            }
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                ByteArrayOutputStream block = blocks.remove(ctx);
                if (block == null) {
                    return new Reply(400, "application/json", json("error", "unknown block " + ctx));
                }
                block.writeTo(file);
            }
            if (file.size() != Long.parseLong(segments[1])) {
                return new Reply(400, "application/json", json("error", "file size mismatch"));
            }
            byte[] data = file.toByteArray();
            String hash = base64(sha1(data));
            String key = hash;
            for (int i = 2; i + 1 < segments.length; i += 2) {
                if (segments[i].equals("key")) {
                    key = new String(Base64.getUrlDecoder().decode(segments[i + 1]), StandardCharsets.UTF_8);
                }
            }
            files.put(key, data);
            return new Reply(200, "application/json", new JSONObject().put("hash", hash).put("key", key)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException | IOException | JSONException e) {
            return new Reply(400, "application/json", json("error", "bad request"));
        }
    }

    /** Adds a chunk to the block of the context; the answer the SDK checks the chunk against. */
    private Reply chunk(String ctx, byte[] data) throws JSONException {
        ByteArrayOutputStream block = blocks.get(ctx);
        block.write(data, 0, data.length);
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return new Reply(200, "application/json", new JSONObject().put("ctx", ctx)
                .put("checksum", base64(sha1(data))).put("crc32", crc32.getValue()).put("offset", block.size())
                .put("host", Remark.getInstance().getUploadHost()).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher name = FIELD_NAME.matcher(new String(body, start, headersEnd - start,
                    StandardCharsets.UTF_8));
            if (name.find()) {
                // the content ends with the CRLF before the next delimiter
                fields.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            at = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String mimeType(byte[] file) {
        String head = new String(file, 0, Math.min(file.length, 12), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u00ff\u00d8")) {
            return "image/jpeg";
        } else if (head.startsWith("\u0089PNG")) {
            return "image/png";
        } else if (head.startsWith("RIFF") && head.endsWith("WEBP")) {
            return "image/webp";
        } else if (head.startsWith("GIF8")) {
            return "image/gif";
        } else if (head.length() == 12 && head.substring(4, 8).equals("ftyp")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static String text(byte[] field) {
        return field == null ? null : new String(field, StandardCharsets.UTF_8);
    }

    private static byte[] json(String name, String value) {
        try {
            return new JSONObject().put(name, value).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
