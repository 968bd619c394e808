package localserver;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachment files. GET /a/KEY lists the uploaded parts of an attachment (the link the app puts
 * into a message body), GET /a/KEY/PART and /a/KEY/PART/preview serve a part's bytes. POST /s3
 * takes the S3-style browser upload form that /attachment/part/add hands out (fields key,
 * policy, signature, file; the policy's signature and key are checked) and answers 204 as S3
 * does. The app posts these forms to its attachment_upload_url, which names /s3.
 */
final class Files implements HttpHandler {

    private static final String BUCKET = "local";

    private final State state;

    Files(State state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/s3") && "POST".equals(exchange.getRequestMethod())) {
                upload(exchange);
            } else if (path.startsWith("/a/") && "GET".equals(exchange.getRequestMethod())) {
                download(exchange, path.substring(3).split("/"));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void download(HttpExchange exchange, String[] parts) throws IOException {
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        synchronized (state) {
            State.Attachment attachment = state.attachments.get(parts[0]);
            if (attachment != null && parts.length == 1) {
                StringBuilder page = new StringBuilder("<html><body>");
                for (State.Part part : attachment.parts.values()) {
                    if (part.data != null) {
                        page.append("<p><a href=\"").append(attachment.key).append('/').append(part.id).append("\">")
                                .append(part.fileName).append("</a></p>");
                    }
                }
                body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            } else if (attachment != null && parts.length <= 3) {
                State.Part part = parts[1].matches("\\d{1,9}") ? attachment.parts.get(Integer.parseInt(parts[1])) : null;
                if (part != null) {
                    body = parts.length == 3 ? part.previewData : part.data;
                    type = contentType(part.fileName);
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        Map<String, byte[]> fields = boundary.find()
                ? multipart(Api.readAll(exchange.getRequestBody()), boundary.group(1)) : Map.of();
        String key = text(fields.get("key"));
        String policy = text(fields.get("policy"));
        byte[] file = fields.get("file");
        // Only the signature, the policy's expiration and its key condition are checked here. S3
        // also rejects a form when any other policy condition, such as the bucket, does not match.
        // It also finds the signing secret through the form's AWSAccessKeyId, a field this stub
        // never reads.
        if (key == null || policy == null || file == null || !sign(state, policy).equals(text(fields.get("signature")))
                || !allows(policy, key)) {
            State.log("s3 upload refused (form incomplete, signature or key not matching)");
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        String[] parts = key.split("/");
        boolean stored = false;
        synchronized (state) {
            State.Attachment attachment = state.attachments.get(parts[0]);
            State.Part part = attachment == null || parts.length < 2 || !parts[1].matches("\\d{1,9}") ? null
                    : attachment.parts.get(Integer.parseInt(parts[1]));
            if (part != null) {
                if (parts.length == 3) {
                    part.previewData = file;
                } else {
                    part.data = file;
                }
                stored = true;
            }
        }
        State.log("s3 upload of " + key + ": " + (stored ? file.length + " bytes" : "no such part"));
        // S3 stores a signed upload under any key its policy allows and answers 204. This stub
        // keeps the bytes only when the key names an existing attachment part, and answers 404 for
        // any other key.
        exchange.sendResponseHeaders(stored ? 204 : 404, -1);
    }

    /** The S3 browser upload form for a key: a policy naming the key for an hour, and its signature. */
    static JSONObject uploadForm(State state, String key, String fileName) {
        JSONObject policy = new JSONObject().put("expiration", Instant.now().plusSeconds(3600).toString())
                .put("conditions", new JSONArray().put(new JSONObject().put("bucket", BUCKET))
                        .put(new JSONObject().put("key", key)));
        String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("bucketName", BUCKET).put("key", key).put("awsAccessKeyId", BUCKET)
                .put("acl", "private").put("policy", encoded).put("signature", sign(state, encoded))
                .put("contentType", contentType(fileName))
                .put("contentDisposition", "attachment; filename=\"" + fileName + "\"")
                .put("storageClass", "STANDARD");
    }

    private static String sign(State state, String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(state.uploadSecret, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the policy has not expired and its key condition is the given key. */
    private static boolean allows(String policy, String key) {
        JSONObject json = new JSONObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
        if (Instant.parse(json.getString("expiration")).isBefore(Instant.now())) {
            return false;
        }
        JSONArray conditions = json.getJSONArray("conditions");
        for (int i = 0; i < conditions.length(); i++) {
            if (key.equals(conditions.getJSONObject(i).optString("key", null))) {
                return true;
            }
        }
        return false;
    }

    private static String contentType(String fileName) {
        String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** The fields of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Map<String, byte[]> fields = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher matcher = name.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (matcher.find()) {
                fields.put(matcher.group(1), Arrays.copyOfRange(body, headersEnd + blank.length, next - 2));
            }
            at = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
