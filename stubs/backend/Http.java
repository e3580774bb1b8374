// Stand-in for the app's backend server: reading request bodies (url-encoded, multipart, JSON) and writing replies.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** One parsed request: its form fields and uploaded files. */
final class Http {

    private Http() {}

    /** An uploaded file part. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** The fields of one request, whatever body form carried them. */
    static final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();

        /** A field, or null when absent. */
        String p(String name) {
            return params.get(name);
        }

        /** A field, or the fallback when absent or empty. */
        String p(String name, String fallback) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? fallback : v;
        }

        boolean has(String name) {
            String v = params.get(name);
            return v != null && !v.isEmpty();
        }

        /** "1" / "true" count as set. */
        boolean flag(String name) {
            String v = params.get(name);
            return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
        }

        /**
         * The values of an indexed field in index order: name[0], name[1], ... (also name[] and
         * a bare name holding a comma list).
         */
        List<String> list(String name) {
            Map<Integer, String> indexed = new java.util.TreeMap<>();
            List<String> plain = new ArrayList<>();
            String prefix = name + "[";
            for (Map.Entry<String, String> e : params.entrySet()) {
                String k = e.getKey();
                if (k.startsWith(prefix) && k.endsWith("]")) {
                    String idx = k.substring(prefix.length(), k.length() - 1);
                    if (idx.isEmpty()) {
                        plain.add(e.getValue());
                    } else {
                        try {
                            indexed.put(Integer.parseInt(idx), e.getValue());
                        } catch (NumberFormatException nfe) {
                            plain.add(e.getValue());
                        }
                    }
                }
            }
            List<String> out = new ArrayList<>(indexed.values());
            out.addAll(plain);
            if (out.isEmpty() && params.containsKey(name)) {
                for (String s : params.get(name).split(",")) {
                    if (!s.trim().isEmpty()) out.add(s.trim());
                }
            }
            return out;
        }

        /** The client's time zone (field `timezone`), or the JVM default. */
        TimeZone timeZone() {
            String id = params.get("timezone");
            if (id != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(id)) {
                return TimeZone.getTimeZone(id);
            }
            return TimeZone.getDefault();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Reads the query string and the body of an exchange. */
    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            parseUrlEncoded(query, r.params);
        }
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) {
            return r;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/")) {
            String boundary = headerParam(type, "boundary");
            if (boundary != null) {
                parseMultipart(body, boundary, r);
            }
        } else if (lower.contains("json") || (lower.isEmpty() && body[0] == '{')) {
            parseJson(new String(body, StandardCharsets.UTF_8), r);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** JSON body: plain values become fields; an object with base64 "contents" becomes a file. */
    static void parseJson(String text, Req r) {
        JSONObject o;
        try {
            o = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = o.opt(k);
            if (v instanceof JSONObject && ((JSONObject) v).has("contents")) {
                JSONObject f = (JSONObject) v;
                try {
                    byte[] bytes = Base64.getMimeDecoder().decode(f.optString("contents"));
                    r.files.put(k, new Upload(f.optString("name", k), f.optString("type", "application/octet-stream"), bytes));
                } catch (IllegalArgumentException e) {
                    r.params.put(k, f.toString());
                }
            } else if (v instanceof org.json.JSONArray) {
                org.json.JSONArray a = (org.json.JSONArray) v;
                for (int i = 0; i < a.length(); i++) {
                    r.params.put(k + "[" + i + "]", String.valueOf(a.opt(i)));
                }
            } else if (v != null && v != JSONObject.NULL) {
                r.params.put(k, String.valueOf(v));
            }
        }
    }

    static String headerParam(String header, String name) {
        for (String part : header.split(";")) {
            String t = part.trim();
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = t.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            // skip the CRLF after the delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int hEnd = indexOf(body, headEnd, start);
            if (hEnd < 0) break;
            String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            int dataStart = hEnd + headEnd.length;
            int next = indexOf(body, delim, dataStart);
            if (next < 0) break;
            int dataEnd = next;
            if (dataEnd - 2 >= dataStart && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') dataEnd -= 2;
            byte[] data = Arrays.copyOfRange(body, dataStart, dataEnd);

            String name = null, fileName = null, partType = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String hName = line.substring(0, colon).trim();
                String hValue = line.substring(colon + 1).trim();
                if (hName.equalsIgnoreCase("Content-Disposition")) {
                    name = headerParam(hValue, "name");
                    fileName = headerParam(hValue, "filename");
                } else if (hName.equalsIgnoreCase("Content-Type")) {
                    partType = hValue;
                }
            }
            if (name != null) {
                if (fileName != null) {
                    r.files.put(name, new Upload(fileName, partType, data));
                } else {
                    String charset = partType == null ? null : headerParam(partType, "charset");
                    java.nio.charset.Charset cs = StandardCharsets.UTF_8;
                    try {
                        if (charset != null) cs = java.nio.charset.Charset.forName(charset);
                    } catch (Exception ignored) {
                        // keep UTF-8
                    }
                    r.params.put(name, new String(data, cs));
                }
            }
            pos = next;
        }
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        }
        ex.close();
    }

    static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
